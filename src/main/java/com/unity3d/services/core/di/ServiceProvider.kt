/*
 * Holds one process-wide registry of services keyed by ServiceKey; UnityAds.initialize fills it
 * and the resolve extension reads it.
 */
package com.unity3d.services.core.di

import java.util.concurrent.ConcurrentHashMap

object ServiceProvider {
    private val registry = ServiceRegistry()

    @JvmStatic
    fun getRegistry(): ServiceRegistry = registry
}

/**
 * Holds the services that UnityAds.initialize creates.
 */
class ServiceRegistry {
    private val services = ConcurrentHashMap<ServiceKey, Any>()

    fun updateService(key: ServiceKey, instance: Any) {
        // Puts the instance under key, replacing any earlier one.
        services[key] = instance
    }

    /**
     * A key with nothing registered throws IllegalStateException, so resolving before initialize
     * fails loudly.
     */
    fun resolveService(key: ServiceKey): Any =
        services[key] ?: throw IllegalStateException("Unity Ads SDK is not initialized: no service for $key")
}

/**
 * Resolves the service registered under its class alone.
 */
inline fun <reified T : Any> ServiceRegistry.resolve(): T = resolveService(ServiceKey(instanceClass = T::class)) as T
