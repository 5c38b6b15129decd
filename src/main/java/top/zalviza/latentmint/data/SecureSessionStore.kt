/*
 * Stores each record as separate string and long preferences under fixed keys, and reads them back
 * into GatewayEndpoint, AccountSession and PendingAuthorization; the presence of one key decides
 * whether each record exists. Writes use commit, so they finish before the call returns.
 */
package top.zalviza.latentmint.data

import android.content.Context
import java.util.UUID

/**
 * Keeps the endpoint, the session and a pending browser sign-in in the app's private preferences.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("latentmint_session", Context.MODE_PRIVATE)

    fun endpoint(): GatewayEndpoint {
        // Nothing saved means the cloud endpoint; a saved mode without a URL gets CLOUD_BASE, and
        // valueOf throws if the stored name matches no GatewayMode.
        val mode = prefs.getString("mode", null) ?: return GatewayEndpoint.cloud()
        return GatewayEndpoint(GatewayMode.valueOf(mode), prefs.getString("baseUrl", null) ?: GatewayEndpoint.CLOUD_BASE)
    }

    fun saveEndpoint(endpoint: GatewayEndpoint) {
        prefs.edit().putString("mode", endpoint.mode.name).putString("baseUrl", endpoint.baseUrl).commit()
    }

    fun session(): AccountSession? {
        // Only the access token decides whether a session exists; the other fields fall back to
        // blank or 0.
        val access = prefs.getString("accessToken", null) ?: return null
        return AccountSession(
            accessToken = access,
            refreshToken = prefs.getString("refreshToken", "").orEmpty(),
            accessExpiresAt = prefs.getLong("accessExpiresAt", 0L),
            email = prefs.getString("email", "").orEmpty(),
            displayName = prefs.getString("displayName", "").orEmpty(),
        )
    }

    fun saveSession(session: AccountSession) {
        prefs.edit()
            .putString("accessToken", session.accessToken)
            .putString("refreshToken", session.refreshToken)
            .putLong("accessExpiresAt", session.accessExpiresAt)
            .putString("email", session.email)
            .putString("displayName", session.displayName)
            .commit()
    }

    fun clearSession() {
        // Removes only the session keys, so the endpoint, a pending sign-in and the install id
        // survive sign-out.
        prefs.edit().remove("accessToken").remove("refreshToken").remove("accessExpiresAt")
            .remove("email").remove("displayName").commit()
    }

    fun pending(): PendingAuthorization? {
        val verifier = prefs.getString("pendingVerifier", null) ?: return null
        return PendingAuthorization(verifier, prefs.getString("pendingState", "").orEmpty())
    }

    fun savePending(pending: PendingAuthorization) {
        prefs.edit().putString("pendingVerifier", pending.verifier).putString("pendingState", pending.state).commit()
    }

    fun clearPending() {
        prefs.edit().remove("pendingVerifier").remove("pendingState").commit()
    }

    /**
     * Generated on the first call and stored, so later calls return the same id.
     */
    fun installId(): String =
        prefs.getString("installId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installId", it).commit()
        }
}
