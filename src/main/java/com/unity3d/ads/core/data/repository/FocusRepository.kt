package com.unity3d.ads.core.data.repository

import android.app.Activity
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

sealed class FocusState {
    /**
     * The activity is held weakly so that focus state never keeps it alive.
     */
    class Focused(val activity: WeakReference<Activity>?) : FocusState()
    object Unfocused : FocusState()
}

/**
 * Focused while an activity of the app is resumed, with that activity.
 */
class FocusRepository {
    /**
     * The state is Unfocused from initialize until the first activity resumes.
     */
    val focusState = MutableStateFlow<FocusState>(FocusState.Unfocused)
}
