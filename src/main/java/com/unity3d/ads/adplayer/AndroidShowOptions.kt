package com.unity3d.ads.adplayer

/**
 * What the display gets of the show: the show options, passed on as JSON when present.
 */
class AndroidShowOptions(val unityAdsShowOptions: Map<String, Any>?)
