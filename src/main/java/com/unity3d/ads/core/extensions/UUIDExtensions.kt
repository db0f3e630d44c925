/*
 * Parses the string with UUID.fromString, which throws IllegalArgumentException when the text is
 * not in UUID form.
 */
package com.unity3d.ads.core.extensions

import java.util.UUID

fun String.toUUID(): UUID = UUID.fromString(this)
