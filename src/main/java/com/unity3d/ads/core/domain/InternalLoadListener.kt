/*
 * Receives the outcome of UnityAdsImplementation.load: either the stored ad object or a
 * UnityAdsError.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.UnityAdsError
import com.unity3d.ads.core.data.model.AdObject

interface InternalLoadListener {
    fun onAdLoaded(adObject: AdObject)
    fun onAdLoadFail(error: UnityAdsError)
}
