package com.unity3d.services.core.di

import kotlin.reflect.KClass

/**
 * Identifies a service in the registry by its class and, where one class serves several roles, a name.
 */
data class ServiceKey(val named: String = "", val instanceClass: KClass<*>)
