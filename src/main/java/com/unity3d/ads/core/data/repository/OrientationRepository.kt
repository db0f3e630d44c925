package com.unity3d.ads.core.data.repository

import android.content.pm.ActivityInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The requested orientation of the activity that was resumed last.
 */
class OrientationRepository {
    /**
     * The value is UNSPECIFIED until an activity resumes after initialize.
     */
    val resumedActivityOrientation = MutableStateFlow(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
}
