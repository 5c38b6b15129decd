/*
 * Hands a stream event to applyStreamEvent, suspending until it returns.
 */
package top.zalviza.latentmint

import top.zalviza.latentmint.data.StreamEvent

suspend fun AppViewModel.consumeStreamEvent(event: StreamEvent) {
    applyStreamEvent(event)
}
