package com.unity3d.ads.core.data.model

import com.unity3d.ads.UnityAds

/**
 * The events of one show, each with the ad's placement id.
 */
interface Listeners {
    /**
     * In a show, onStart comes once. A click gives onClick then onLeftApplication; the end gives
     * onRewarded (only if completed) then onComplete, or onError instead.
     */
    fun onStart(placementId: String)
    fun onClick(placementId: String)
    fun onComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
    fun onError(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onRewarded(placementId: String)
    fun onLeftApplication(placementId: String)
}
