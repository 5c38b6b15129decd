package top.zalviza.latentmint

import top.zalviza.latentmint.data.StreamEvent

internal class DecidePlanEventHandler(private val model: AppViewModel) {
    /**
     * Operator invoke lets callers write handler(event) to apply each stream event.
     */
    suspend operator fun invoke(event: StreamEvent) {
        model.applyStreamEvent(event)
    }
}
