package top.zalviza.latentmint

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class RefreshPayloadLoader(private val model: AppViewModel) {
    suspend fun load(): AppViewModel.RefreshPayload = coroutineScope {
        // All four requests run concurrently, and any failure cancels the rest and propagates from
        // load.
        val dev = async { model.api.devices() }
        val set = async { model.api.settings() }
        val run = async { model.api.nativeSessions() }
        val chat = async { model.api.conversations() }
        AppViewModel.RefreshPayload(dev.await(), set.await(), run.await(), chat.await())
    }
}
