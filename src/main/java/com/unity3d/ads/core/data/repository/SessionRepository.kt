package com.unity3d.ads.core.data.repository

import com.google.protobuf.MessageLite
import gatewayprotocol.v1.GatewayOuterClass.FeatureFlags
import gatewayprotocol.v1.GatewayOuterClass.NativeConfiguration
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The session with the gateway: its address and the configuration that it answered to initialization.
 */
class SessionRepository(private val gatewayUrl: String) {
    @Volatile var nativeConfiguration: NativeConfiguration = NativeConfiguration.getDefaultInstance()
    @Volatile var featureFlags: FeatureFlags = FeatureFlags.getDefaultInstance()

    /** Posts [body] to the gateway's [path] and returns the bytes of its answer. */
    suspend fun request(path: String, body: MessageLite): ByteArray = withContext(Dispatchers.IO) {
        // The path follows a single slash, so a gatewayUrl that ends in '/' gives '//' before the
        // path.
        val connection = URL("$gatewayUrl/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-protobuf")
            connection.outputStream.use(body::writeTo)
            // inputStream throws IOException on an HTTP error status, so a 4xx or 5xx answer
            // reaches the caller as an IOException.
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
