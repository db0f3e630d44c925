/*
 * Public value types, listener interfaces and option holders of the ads API; the option holders
 * carry an object id and the internal configuration into UnityAdsImplementation.load and
 * UnityAdsSDK.show.
 */
package com.unity3d.ads

import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.ShowConfigurationInternal

@RequiresOptIn(message = "This API is experimental and may change.")
@Retention(AnnotationRetention.BINARY)
annotation class UnityAdsExperimental

data class UnityAdsError(val code: Int, val message: String)

enum class ShowFinishState { COMPLETED, SKIPPED }

class LoadConfiguration(val placementId: String, val extras: Map<String, String> = emptyMap())

class ShowConfiguration(val customRewardString: String? = null, val extras: Map<String, Any> = emptyMap())

fun interface AdExpiredListener<T> {
    fun onAdExpired(ad: T)
}

/**
 * Gets the loaded ad, or null and the error when the load failed.
 */
fun interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

@UnityAdsExperimental
interface RewardedOffersShowListener {
    fun onStarted(ad: RewardedOffersAd)
    fun onClicked(ad: RewardedOffersAd)
    fun onCompleted(ad: RewardedOffersAd, state: ShowFinishState)
    fun onFailed(ad: RewardedOffersAd, error: UnityAdsError)
}

/**
 * Both fields are lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException; UnityAdsImplementation.load reads objectId and
 * loadConfiguration.extras.
 */
class UnityAdsLoadOptions {
    lateinit var objectId: String
    lateinit var loadConfiguration: LoadConfigurationInternal
}

class UnityAdsShowOptions {
    lateinit var objectId: String
    lateinit var showConfiguration: ShowConfigurationInternal
}
