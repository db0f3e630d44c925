/*
 * Messages a FullScreenWebViewDisplay posts to the shared flow, each tagged with its opportunity
 * id so the player showing that ad can pick out its own.
 */
package com.unity3d.ads.adplayer

/**
 * What a fullscreen display reports for its opportunity.
 */
sealed class DisplayMessage(val opportunityId: String) {
    class DisplayReady(opportunityId: String) : DisplayMessage(opportunityId)
    class VisibilityChanged(opportunityId: String, val isVisible: Boolean) : DisplayMessage(opportunityId)
    class Click(opportunityId: String, val url: String, val fallbackUrl: String) : DisplayMessage(opportunityId)
    class AdEnded(opportunityId: String, val completed: Boolean) : DisplayMessage(opportunityId)
    /**
     * isFinishing is read from the display Activity in onDestroy; it is true after end() has
     * called finish().
     */
    class DisplayDestroyed(opportunityId: String, val isFinishing: Boolean) : DisplayMessage(opportunityId)
}
