/*
 * Loads devices, settings, native sessions and conversations concurrently and bundles them into
 * one refresh payload.
 */
package top.zalviza.latentmint

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class RefreshPayloadLoader(private val model: AppViewModel) {
    suspend fun load(): AppViewModel.RefreshPayload = coroutineScope {
        val devices = async { model.api.devices() }
        val settings = async { model.api.settings() }
        val sessions = async { model.api.nativeSessions() }
        val conversations = async { model.api.conversations() }
        // Awaiting inside coroutineScope means the first failed request cancels the others and
        // rethrows to the caller.
        AppViewModel.RefreshPayload(devices.await(), settings.await(), sessions.await(), conversations.await())
    }
}
