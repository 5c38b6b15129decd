/*
 * Signs the app in to either the cloud gateway or a self-hosted one, keeping the chosen endpoint
 * and the current session in SecureSessionStore. Browser sign-in takes two calls: beginLogin saves
 * a verifier and state and opens the authorize page, then completeLogin checks the callback and
 * trades the code for a session. Password login, self-hosted login, registration and logout post
 * straight to JSON endpoints. Each request goes through post, which throws with the server's
 * message on any non-2xx reply. accessToken returns the stored token and refreshes it under a
 * mutex when it is close to expiry.
 */
package top.zalviza.latentmint.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAuthClient(
    private val context: Context,
    internal val store: SecureSessionStore
) {
    private val random = SecureRandom()
    /**
     * Serializes accessToken so that concurrent callers near expiry send only one refresh; later
     * callers wait, then read the session the first caller saved.
     */
    private val refreshMutex = Mutex()

    fun endpoint(): GatewayEndpoint = store.endpoint()

    fun publicBase(): String = endpoint().publicBase

    fun gatewayBase(): String = endpoint().gatewayBase

    fun useCloud() {
        // A session belongs to one gateway, so it is cleared whenever the stored endpoint is not
        // equal to cloud(); choosing cloud again while already on cloud keeps it.
        if (endpoint() != GatewayEndpoint.cloud()) store.clearSession()
        store.saveEndpoint(GatewayEndpoint.cloud())
    }

    fun useSelfHosted(rawUrl: String) {
        val next = GatewayEndpoint.selfHosted(rawUrl)
        // The session is cleared only when the base URL or mode differs, so saving the same
        // address again keeps the user signed in.
        if (next.baseUrl != endpoint().baseUrl || next.mode != endpoint().mode) {
            store.clearSession()
        }
        store.saveEndpoint(next)
    }

    suspend fun signInToSelfHostedGateway(username: String, password: String) {
        val endpoint = endpoint()
        // Only valid in self-hosted mode; the login goes to gatewayBase rather than publicBase.
        require(endpoint.mode == GatewayMode.SELF_HOSTED) { "当前不是自部署模式" }

        val response = withContext(Dispatchers.IO) {
            post(
                "${endpoint.gatewayBase}/api/auth/login",
                JSONObject().put("username", username).put("password", password)
            )
        }

        val token = response.optString("token")
        require(token.isNotBlank()) { "网关未返回登录令牌" }
        val user = response.optJSONObject("user")
        // The gateway returns no refresh token, so the session is stored with a blank one and a
        // fixed lifetime; once it ends, accessToken clears it and the user must sign in again.
        store.saveSession(
            AccountSession(
                accessToken = token,
                refreshToken = "",
                accessExpiresAt = System.currentTimeMillis() + SELF_HOSTED_SESSION_TTL_MS,
                email = user?.optString("username").orEmpty(),
                displayName = user?.optString("displayName").orEmpty()
            )
        )
    }

    fun beginLogin(activity: Activity) {
        // 32 random bytes encode to a 43-character verifier, and 24 bytes to a 32-character state;
        // only the SHA-256 of the verifier is sent here, and completeLogin sends the verifier
        // itself later.
        val verifier = randomToken(32)
        val state = randomToken(24)
        // Saved before the browser opens because completeLogin runs after the redirect back and
        // reads it from the store.
        store.savePending(PendingAuthorization(verifier, state))
        val deviceId = store.installId()
        val url = publicBase() +
            "/native/authorize?client_id=${encode(CLIENT_ID)}" +
            "&redirect_uri=${encode(REDIRECT_URI)}" +
            "&code_challenge=${encode(sha256Base64Url(verifier))}" +
            "&state=${encode(state)}" +
            "&device_id=${encode(deviceId)}" +
            "&device_name=${encode(Build.MODEL ?: "Android device")}"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    suspend fun loginWithPassword(email: String, password: String): AccountSession = withContext(Dispatchers.IO) {
        val response = post(
            "${publicBase()}/api/native/password",
            JSONObject()
                .put("clientId", CLIENT_ID)
                .put("email", email)
                .put("password", password)
                .put("deviceId", store.installId())
                .put("deviceName", Build.MODEL ?: "Android device")
        )
        val session = response.toSession()
        store.saveSession(session)
        // A successful password login replaces any unfinished browser sign-in, so its leftover
        // verifier and state are dropped.
        store.clearPending()
        session
    }

    suspend fun completeLogin(uri: Uri): AccountSession = withContext(Dispatchers.IO) {
        // Accepts only callbacks whose scheme and host match REDIRECT_URI.
        require(uri.scheme == "latentmint" && uri.host == "oauth") { "Invalid authorization callback" }
        val pending = checkNotNull(store.pending()) { "Authorization request has expired" }
        val returnedState = uri.getQueryParameter("state").orEmpty()
        // State is checked before code or error are read, so a callback with a wrong or missing
        // state fails here even if it carries an error; the comparison takes the same time
        // wherever the bytes differ.
        require(MessageDigest.isEqual(pending.state.toByteArray(Charsets.US_ASCII), returnedState.toByteArray(Charsets.US_ASCII))) {
            "Authorization state does not match"
        }
        // Without a code, the callback's error parameter becomes the exception message, with a
        // cancellation message as fallback.
        val code = uri.getQueryParameter("code")
            ?: error(uri.getQueryParameter("error") ?: "Authorization was cancelled")
        val response = post(
            "${publicBase()}/api/native/token",
            JSONObject()
                .put("clientId", CLIENT_ID)
                .put("redirectUri", REDIRECT_URI)
                .put("code", code)
                .put("codeVerifier", pending.verifier)
        )
        val session = response.toSession()
        store.saveSession(session)
        // Pending data is cleared only after the exchange and save succeed; if post throws, it
        // stays stored.
        store.clearPending()
        session
    }

    suspend fun requestRegistrationCode(email: String): String = withContext(Dispatchers.IO) {
        // The code request must carry a proof-of-work token solved for the register_code action.
        val challengeToken = solveBotChallenge("register_code")
        val response = post(
            "${publicBase()}/api/auth/email/code/request",
            JSONObject()
                .put("email", email)
                .put("challengeToken", challengeToken)
        )
        val verificationId = response.optString("verificationId")
        require(verificationId.isNotBlank()) { "服务端未返回验证 ID" }
        verificationId
    }

    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        verificationId: String,
        code: String
    ) = withContext(Dispatchers.IO) {
        // The reply body is ignored; failure shows up only as post throwing.
        post(
            "${publicBase()}/api/auth/register",
            JSONObject()
                .put("email", email)
                .put("password", password)
                .put("displayName", displayName)
                .put("verificationId", verificationId)
                .put("verificationCode", code)
        )
        Unit
    }

    private fun solveBotChallenge(action: String): String {
        val challenge = post(
            "${publicBase()}/api/auth/bot-challenge",
            JSONObject().put("action", action)
        )
        val target = challenge.optString("challenge")
        val salt = challenge.optString("salt")
        val signature = challenge.optString("signature")
        val maxNumber = challenge.optLong("maxNumber", 0L)
        require(target.isNotBlank() && salt.isNotBlank() && signature.isNotBlank()) {
            "人机校验响应缺少字段"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Tries each number from 0 to maxNumber inclusive, hashing the salt followed by the
        // decimal number and comparing the hex digest with challenge; for example, salt ab and
        // number 7 hash the string ab7. With maxNumber 0, also the default when it is missing,
        // only 0 is tried.
        for (number in 0L..maxNumber) {
            val value = "$salt$number".toByteArray(Charsets.UTF_8)
            if (digest.digest(value).toHex() == target) {
                // Packs the target, salt, found number and server signature, separated by colons,
                // behind the pow1 prefix.
                return "pow1:$target:$salt:$number:$signature"
            }
        }
        error("无法解出人机校验挑战")
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun ByteArray.toHex(): String = joinToString("") { it.toHexString() }

    suspend fun accessToken(): String = refreshMutex.withLock {
        val session = checkNotNull(store.session()) { "Please sign in" }
        // A token with more than 30 seconds left is returned as is; one expiring in 20 seconds is
        // refreshed now, so it cannot run out during the request that uses it.
        if (session.accessExpiresAt > System.currentTimeMillis() + 30_000L) return@withLock session.accessToken
        // Self-hosted sessions have no refresh token, so once they expire the user has to sign in
        // again.
        if (session.refreshToken.isBlank()) {
            store.clearSession()
            error("登录已过期，请重新登录网关")
        }

        val response = withContext(Dispatchers.IO) {
            post(
                "${publicBase()}/api/native/refresh",
                JSONObject()
                    .put("clientId", CLIENT_ID)
                    .put("refreshToken", session.refreshToken)
            )
        }
        // toSession requires a refresh token in the reply, so a refresh that returns only an
        // access token throws and the old session stays stored.
        val refreshed = response.toSession()
        store.saveSession(refreshed)
        refreshed.accessToken
    }

    suspend fun logout() {
        val session = store.session()
        if (session != null && session.refreshToken.isNotBlank()) {
            // Server-side revocation is best effort: any failure is swallowed so that the local
            // session is still cleared below.
            runCatching {
                withContext(Dispatchers.IO) {
                    post(
                        "${publicBase()}/api/native/logout",
                        JSONObject()
                            .put("clientId", CLIENT_ID)
                            .put("refreshToken", session.refreshToken)
                    )
                }
            }
        }
        store.clearSession()
    }

    /**
     * expiresIn is in seconds and defaults to 900 (15 minutes).
     */
    private fun JSONObject.toSession() = AccountSession(
        accessToken = optString("accessToken"),
        refreshToken = optString("refreshToken"),
        accessExpiresAt = System.currentTimeMillis() + optLong("expiresIn", 900L) * 1000L,
        email = optString("email"),
        displayName = optString("displayName")
    ).also {
        // Both tokens must be present. Expiry comes from the local clock, e.g. expiresIn 900 gives
        // now plus 900,000 ms.
        require(it.accessToken.isNotBlank() && it.refreshToken.isNotBlank()) { "Account service returned an invalid session" }
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Non-2xx replies are read from errorStream, which may be null; in that case the text is
        // empty instead of the call failing.
        val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        // A body that is not a JSON object becomes an empty object, so optString calls on it
        // return empty values instead of throwing.
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        if (connection.responseCode !in 200..299) {
            // The message is the body's message, then its error, then the status; for example, a
            // 502 with an HTML body throws HTTP 502.
            error(json.optString("message", json.optString("error", "HTTP ${connection.responseCode}")))
        }
        return json
    }

    private fun randomToken(bytes: Int): String {
        val value = ByteArray(bytes)
        random.nextBytes(value)
        // Uses the URL-safe alphabet without padding, so the value needs no escaping in query
        // strings.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    }

    private fun sha256Base64Url(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * URLEncoder writes spaces as +, which is replaced with %20, so a device name such as My Phone
     * is sent as My%20Phone.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    companion object {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        private const val SELF_HOSTED_SESSION_TTL_MS = 24 * 60 * 60 * 1000L
        const val PUBLIC_BASE = "https://gateway.example"
        const val CLIENT_ID = "latentmint-android"
        const val REDIRECT_URI = "latentmint://oauth/callback"
    }
}
