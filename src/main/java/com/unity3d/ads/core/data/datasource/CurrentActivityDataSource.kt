/*
 * Keeps the last resumed activity without holding it alive; reads give null once the activity is
 * collected or when none was set.
 */
package com.unity3d.ads.core.data.datasource

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity that was resumed last, held weakly.
 */
class CurrentActivityDataSource {
    @Volatile private var activityReference: WeakReference<Activity>? = null

    var currentActivity: Activity?
        get() = activityReference?.get()
        set(value) {
            // Assigning null clears the reference instead of wrapping null.
            activityReference = value?.let(::WeakReference)
        }
}
