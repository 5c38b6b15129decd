package top.zalviza.latentmint

import top.zalviza.latentmint.data.StreamEvent

/**
 * Forwards every stream event as-is to applyStreamEvent, adding no filtering.
 */
suspend fun AppViewModel.consumeStreamEvent(event: StreamEvent) {
    applyStreamEvent(event)
}
