/*
 * Internal forms of the load and show configuration, held by the load and show option objects.
 */
package com.unity3d.ads.core.data.model

/**
 * REWARDED_OFFERS is the only ad type a load can name.
 */
enum class LoadAdType { REWARDED_OFFERS }

class LoadConfigurationInternal(
    val placementId: String,
    val adMarkup: String?,
    val bidToken: String?,
    val mediationName: String?,
    val extras: Map<String, String>,
    val adType: LoadAdType,
)

class ShowConfigurationInternal(val customRewardString: String?, val extras: Map<String, Any>)
