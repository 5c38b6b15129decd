/*
 * Passes each stream event straight to the view model, suspending until it is applied.
 */
package top.zalviza.latentmint

import top.zalviza.latentmint.data.StreamEvent

internal class DecidePlanEventHandler(private val model: AppViewModel) {
    suspend operator fun invoke(event: StreamEvent) {
        model.applyStreamEvent(event)
    }
}
