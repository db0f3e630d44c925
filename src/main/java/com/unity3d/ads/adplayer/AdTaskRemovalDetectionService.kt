package com.unity3d.ads.adplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs during a show to learn when the user removes the app's task.
 */
class AdTaskRemovalDetectionService : Service() {
    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        taskRemoved.set(true)
        stopSelf()
    }

    companion object {
        /**
         * There is one flag per process, shared by all shows. onTaskRemoved sets it, and only
         * consumeTaskRemoved clears it.
         */
        private val taskRemoved = AtomicBoolean(false)

        fun start(context: Context) {
            // Starting a service fails while the app is in the background; the show goes on without it.
            runCatching { context.startService(Intent(context, AdTaskRemovalDetectionService::class.java)) }
        }

        fun stop(context: Context) {
            // Stopping a service that is not running has no effect.
            context.stopService(Intent(context, AdTaskRemovalDetectionService::class.java))
        }

        /** Whether the task was removed since the last call. */
        fun consumeTaskRemoved(): Boolean = taskRemoved.getAndSet(false)
    }
}
