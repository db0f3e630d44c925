/*
 * Builds a diagnostic event from a name, tags and, when given, an ad's ids, then posts it to the
 * gateway's diagnostic path in its own coroutine on the injected scope.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.SessionRepository
import gatewayprotocol.v1.diagnosticEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a named event to the gateway without making its caller wait; a failed send is dropped.
 */
class SendDiagnosticEvent(
    private val sessionRepository: SessionRepository,
    private val scope: CoroutineScope,
) {
    operator fun invoke(event: String, tags: Map<String, String> = emptyMap(), adObject: AdObject? = null) {
        val request = diagnosticEvent {
            name = event
            // this.tags is the message's tag map, not the parameter; putAll copies the parameter's
            // entries into it.
            this.tags.putAll(tags)
            // Without an ad object, opportunityId and placementId stay unset.
            adObject?.let {
                opportunityId = it.opportunityId
                placementId = it.placementId
            }
        }
        // invoke returns as soon as the coroutine is launched, and no failure is retried or
        // reported.
        scope.launch {
            runCatching { sessionRepository.request("diagnostic", request) }
        }
    }
}
