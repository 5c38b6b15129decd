/*
 * Wraps the gateway's HTTP JSON API for the app: devices, settings, conversations, messages, runs,
 * capabilities, attachments, plugin uploads and update checks, turning responses into the app's
 * view models. Most read and write calls go through the private request helper. It opens an
 * authenticated connection, sends an optional JSON body and parses the reply as an array or
 * object. Chat calls go through streamRequest instead, which posts a body and hands each line of
 * an NDJSON response to the caller's onEvent as it arrives. The top-level extension functions
 * below the class convert JSON objects and arrays into events, plans, attachments, questions and
 * input capabilities.
 */
package top.zalviza.latentmint.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each public call first fetches a token from auth and resolves the base URL from it, so no token
 * or base URL is cached between calls. All network work is moved onto Dispatchers.IO.
 */
class GatewayApi(private val auth: NativeAuthClient) {
    suspend fun devices(): List<DeviceSummary> {
        val response = request("GET", "/api/devices")
        // Accepts either a bare array or an object wrapping the list under "devices". Any other
        // reply, including the empty object that request returns for a non-JSON body, yields no
        // devices.
        val values = when (response) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("devices") ?: JSONArray()
            else -> JSONArray()
        }
        // Entries that are not objects are dropped. The id prefers "agentId" and falls back to
        // "id". capabilities holds only the count of the capability array, not its contents.
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            DeviceSummary(
                id = item.optString("agentId", item.optString("id")),
                name = item.optString("effectiveName", item.optString("name", "Executor")),
                mode = item.optString("mode", "LIGHT"),
                online = item.optBoolean("online"),
                capabilities = item.optJSONArray("capabilities")?.length() ?: 0,
            )
        }
    }

    suspend fun settings(): ModelSettings {
        // A failing or non-object capabilities call is swallowed, so settings still load without
        // it. When it does succeed, it is grafted into the settings object under
        // "modelCapabilities", because toChatInputCapabilities reads it from there.
        val item = request("GET", "/api/settings") as? JSONObject ?: JSONObject()
        val modelCapabilities = runCatching { request("GET", "/api/settings/model-capabilities") as? JSONObject }.getOrNull()
        modelCapabilities?.let { item.put("modelCapabilities", it) }
        return ModelSettings(
            baseUrl = item.optString("baseUrl"),
            model = item.optString("model"),
            apiKeyMasked = item.optString("apiKeyMasked"),
            source = item.optString("modelSource", "REMOTE_API"),
            inputCapabilities = item.toChatInputCapabilities(),
        )
    }

    suspend fun conversations(): List<ConversationSummary> {
        val values = request("GET", "/api/conversations?archived=false") as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            // Conversations whose visibility is exactly "INTERNAL" are hidden from the list. The
            // title falls back to a fixed default when the key is missing.
            if (item.optString("visibility") == "INTERNAL") return@mapNotNull null
            ConversationSummary(
                id = item.optString("id"),
                title = item.optString("title", "新对话"),
                updatedAt = item.optString("updatedAt"),
            )
        }
    }

    suspend fun pendingQuestion(conversationId: String): PendingQuestion? {
        // A non-object reply or a blank runId both mean there is no pending question.
        val item = request("GET", "/api/chat/runs/pending?conversationId=${encode(conversationId)}") as? JSONObject
            ?: return null
        val runId = item.optString("runId")
        if (runId.isBlank()) return null
        val question = item.optString("question")
        val options = item.optJSONArray("options").strings()
        val allowFreeform = item.optBoolean("allowFreeform", true)
        // Structured questions win when any survive trimming. Otherwise the flat question, options
        // and allowFreeform fields become a single item. A run whose question text is blank in
        // both forms is reported as having no pending question.
        val questions = normalizeQuestionItems(
            structured = item.optJSONArray("questions").questionItems(),
            legacyQuestion = question,
            legacyOptions = options,
            legacyAllowFreeform = allowFreeform,
        )
        if (questions.isEmpty()) return null
        return PendingQuestion(
            runId = runId,
            questionId = item.optString("questionId"),
            question = question,
            options = options,
            allowFreeform = allowFreeform,
            questions = questions,
        )
    }

    suspend fun messages(conversationId: String): List<StoredMessage> {
        val values = request("GET", "/api/conversations/${encode(conversationId)}/messages") as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            // stringOrEmpty is used for optional text fields so that a missing key or a JSON null
            // both become "". durationMs stays null unless a non-null value is present.
            StoredMessage(
                role = item.optString("role"),
                content = item.stringOrEmpty("content"),
                toolCalls = item.stringOrEmpty("toolCalls"),
                toolName = item.stringOrEmpty("toolName"),
                metadata = item.stringOrEmpty("metadata"),
                durationMs = if (item.has("durationMs") && !item.isNull("durationMs")) item.optLong("durationMs") else null,
                runId = item.stringOrEmpty("runId"),
                itemType = item.stringOrEmpty("itemType"),
                attachments = item.optJSONArray("attachments").chatAttachments(),
            )
        }
    }

    suspend fun conversationRuns(conversationId: String): List<RunInfo> {
        val values = request("GET", "/api/conversations/${encode(conversationId)}/runs") as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            RunInfo(
                id = item.optString("id"),
                status = item.optString("status"),
                startedAt = item.stringOrEmpty("startedAt"),
                completedAt = item.stringOrEmpty("completedAt"),
                plan = item.optJSONObject("plan").toPlan(),
            )
        }
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case yields
     * "" instead of the value optString would produce.
     */
    private fun JSONObject.stringOrEmpty(name: String): String =
        if (isNull(name)) "" else optString(name)

    suspend fun capabilities(agentId: String): List<DeviceCapability> {
        val values = request("GET", "/api/devices/${encode(agentId)}/capabilities") as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            DeviceCapability(
                id = item.optString("capabilityId"),
                name = item.optString("name", "capability"),
                displayName = item.optString("displayName", item.optString("name", "能力")),
                description = item.optString("description"),
                sourceName = item.optString("sourceName", "Native"),
                sourceType = item.optString("sourceType", "NATIVE"),
                enabled = !item.optBoolean("disabled", false),
            )
        }
    }

    suspend fun setCapabilityEnabled(agentId: String, capabilityId: String, enabled: Boolean) {
        request(
            "PUT",
            "/api/devices/${encode(agentId)}/capabilities/${encode(capabilityId)}/enabled",
            JSONObject().put("enabled", enabled),
        )
    }

    /**
     * Sends the plugin as a single multipart part named "file" with a jar content type. The random
     * UUID in the boundary keeps it from plausibly occurring inside the payload bytes.
     */
    suspend fun uploadPlugin(agentId: String, filename: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val token = auth.accessToken()
        val boundary = "latentmint-${UUID.randomUUID()}"
        val connection = open("${auth.gatewayBase()}/api/devices/${encode(agentId)}/plugins", "POST", token).apply {
            doOutput = true
            // This overrides the JSON Content-Type that open sets by default.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        connection.outputStream.buffered().use { output ->
            output.write("--$boundary\r\n".toByteArray())
            output.write(
                (
                    "Content-Disposition: form-data; name=\"file\"; " +
                        "filename=\"${safeFilename(filename)}\"\r\n"
                    ).toByteArray(),
            )
            output.write("Content-Type: application/java-archive\r\n\r\n".toByteArray())
            output.write(bytes)
            // The closing delimiter is the boundary followed by "--". The CRLF before it ends the
            // file bytes.
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }
        // The body must be fully written before responseCode is read, because reading it sends the
        // request. Error replies are read from errorStream, which may be null, hence the safe
        // call.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            // The thrown message comes from "message", then "error", then "HTTP <code>", so a
            // non-JSON error body still yields a readable error.
            throw IllegalStateException(json.optString("message", json.optString("error", "HTTP ${connection.responseCode}")))
        }
    }

    suspend fun uploadChatAttachment(
        filename: String,
        mimeType: String,
        bytes: ByteArray,
        onProgress: suspend (Int) -> Unit = {},
    ): ChatAttachmentView = withContext(
        Dispatchers.IO,
    ) {
        val token = auth.accessToken()
        val boundary = "latentmint-chat-${UUID.randomUUID()}"
        val effectiveMime = mimeType.ifBlank { "application/octet-stream" }
        // The whole multipart prefix is built up front so its exact byte length is known for
        // fixed-length streaming. A blank mime type falls back to a generic binary type.
        val prefix = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${safeFilename(filename)}\"\r\nContent-Type: $effectiveMime\r\n\r\n".toByteArray()
        val suffix = "\r\n--$boundary--\r\n".toByteArray()
        val connection = open("${auth.gatewayBase()}/api/chat/attachments", "POST", token)
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal prefix plus file plus suffix exactly. Writing more or
            // fewer bytes than this makes the stream fail.
            connection.setFixedLengthStreamingMode(prefix.size.toLong() + bytes.size + suffix.size)
            // Progress starts at 0 before any byte is sent. For an empty file the loop below never
            // runs, so 0 is the only report and there is no division by zero.
            onProgress(0)
            connection.outputStream.buffered().use { output ->
                output.write(prefix)
                var written = 0
                var lastPercent = 0
                while (written < bytes.size) {
                    // Writes in 64 KiB chunks and reports only when progress has risen by at least
                    // 5 points or reached 100. For a 204,800-byte file the chunks give 32, 64, 96
                    // and then 100 percent, and each of these is reported.
                    val chunk = minOf(64 * 1024, bytes.size - written)
                    output.write(bytes, written, chunk)
                    written += chunk
                    val percent = (written.toLong() * 100L / bytes.size).toInt()
                    if (percent >= lastPercent + 5 || percent == 100) {
                        lastPercent = percent
                        onProgress(percent)
                    }
                }
                output.write(suffix)
            }
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                throw IllegalStateException(json.optString("message", json.optString("error", "HTTP ${connection.responseCode}")))
            }
            // A success body must be a JSON object describing the stored attachment. Otherwise the
            // JSONObject constructor throws.
            JSONObject(text).toChatAttachment()
        } finally {
            // The connection is always disconnected, whether the upload succeeded, failed with an
            // HTTP error or threw while writing.
            connection.disconnect()
        }
    }

    suspend fun deleteChatAttachment(id: String) {
        request("DELETE", "/api/chat/attachments/${encode(id)}")
    }

    suspend fun chatAttachmentContent(id: String): ByteArray = withContext(Dispatchers.IO) {
        val token = auth.accessToken()
        val connection = open("${auth.gatewayBase()}/api/chat/attachments/${encode(id)}", "GET", token)
        try {
            // Errors here use the raw error body text, not a parsed JSON message. An empty body
            // falls back to "HTTP <code>".
            if (connection.responseCode !in 200..299) {
                val failure = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                throw IllegalStateException(failure.orEmpty().ifBlank { "HTTP ${connection.responseCode}" })
            }
            // There are two size guards against MAX_PREVIEW_BYTES (10 × 1024 × 1024 = 10,485,760).
            // The declared length is checked first, and an unknown length reads as -1 and passes
            // that check. The size of the bytes actually read is then checked as well.
            if (connection.contentLengthLong > MAX_PREVIEW_BYTES) {
                throw IllegalArgumentException("图片预览过大")
            }
            connection.inputStream.use { input ->
                val bytes = input.readBytes()
                if (bytes.size > MAX_PREVIEW_BYTES) throw IllegalArgumentException("图片预览过大")
                bytes
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun discoverModels(
        baseUrl: String = "",
        apiKey: String = "",
        model: String = "",
    ): List<String> {
        // Blank arguments are left out of the body entirely rather than sent as empty strings.
        val body = JSONObject()
        if (baseUrl.isNotBlank()) body.put("baseUrl", baseUrl)
        if (apiKey.isNotBlank()) body.put("apiKey", apiKey)
        if (model.isNotBlank()) body.put("model", model)
        val response = request("POST", "/api/settings/models", body) as? JSONObject ?: JSONObject()
        // A reply counts as a failure unless it carries "ok": true, even when the HTTP status was
        // 2xx. A blank server message falls back to a fixed text.
        if (!response.optBoolean("ok", false)) {
            throw IllegalStateException(response.optString("message").ifBlank { "无法获取模型列表" })
        }
        val models = response.optJSONArray("models") ?: return emptyList()
        return buildList {
            for (i in 0 until models.length()) {
                // Each model entry may be a plain string or an object. For an object the id is
                // preferred, then the name. Blank entries and entries of any other type are
                // skipped.
                when (val value = models.opt(i)) {
                    is JSONObject -> value.optString("id").ifBlank { value.optString("name") }
                        .takeIf { it.isNotBlank() }?.let(::add)
                    is String -> if (value.isNotBlank()) add(value)
                }
            }
        }
    }

    suspend fun saveSettings(settings: ModelSettings) {
        request(
            "PUT",
            "/api/settings",
            JSONObject()
                .put("baseUrl", settings.baseUrl)
                .put("model", settings.model)
                .apply {
                    // The API key is only included when the user typed one. A blank key is omitted
                    // rather than sent as empty.
                    if (settings.apiKey.isNotBlank()) put("apiKey", settings.apiKey)
                },
        )
    }

    suspend fun nativeSessions(): List<NativeSessionSummary> {
        // Sessions are read from the public base URL instead of the gateway base that the other
        // calls use.
        val values = request("GET", "/api/native/sessions", baseUrl = auth.publicBase()) as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            NativeSessionSummary(
                id = item.optString("id"),
                client = item.optString("clientId"),
                device = item.optString("deviceName", "Device"),
                expiresAt = item.optString("expiresAt"),
            )
        }
    }

    suspend fun streamChat(
        message: String,
        conversationId: String,
        requestOptions: ChatRequestOptions = ChatRequestOptions(),
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        // Ordinary and planned chat share the same request body and differ only in the endpoint
        // path.
        streamRequest(
            "/api/chat/runs/stream",
            chatRequestBody(message, conversationId, requestOptions),
            onEvent,
        )
    }

    suspend fun streamPlannedChat(
        message: String,
        conversationId: String,
        requestOptions: ChatRequestOptions = ChatRequestOptions(),
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        streamRequest(
            "/api/chat/runs/plan/stream",
            chatRequestBody(message, conversationId, requestOptions),
            onEvent,
        )
    }

    suspend fun streamPlanDecision(
        runId: String,
        version: Int,
        decision: String,
        comment: String,
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        streamRequest(
            "/api/mobile/chat/runs/${encode(runId)}/plan/decision/stream",
            JSONObject()
                .put("version", version)
                .put("decision", decision)
                .put("comment", comment),
            onEvent,
        )
    }

    suspend fun streamAnswer(
        runId: String,
        questionId: String,
        answer: String,
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        streamRequest(
            "/api/mobile/chat/runs/${encode(runId)}/answer/stream",
            JSONObject()
                .put("questionId", questionId)
                .put("answer", answer),
            onEvent,
        )
    }

    suspend fun replayRunEvents(
        runId: String,
        afterSeq: Long,
        limit: Int = 200,
        onEvent: suspend (StreamEvent) -> Unit,
    ): ReplayCursor = withContext(Dispatchers.IO) {
        // Replay is a GET of the events after afterSeq, at most limit per call. The returned
        // cursor tells the caller where to resume and whether more events remain.
        val token = auth.accessToken()
        val connection = open(
            "${auth.gatewayBase()}/api/chat/runs/${encode(runId)}/events" +
                "?afterSeq=$afterSeq&limit=$limit",
            "GET",
            token,
        )
        connection.setRequestProperty("Accept", "application/x-ndjson")
        if (connection.responseCode !in 200..299) {
            val failure = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            throw IllegalStateException(failure.orEmpty().ifBlank { "HTTP ${connection.responseCode}" })
        }
        // If no "cursor" record arrives, the caller gets back its own afterSeq with hasMore false.
        // When several cursor records arrive, the last one wins.
        var cursor = ReplayCursor(afterSeq = afterSeq, hasMore = false, runStatus = "")
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                // Each non-blank line must be a complete JSON object. A malformed line throws and
                // ends the replay.
                val json = JSONObject(line)
                // Control records update the cursor or are skipped; everything else is a stream event.
                when (json.optString("type")) {
                    "cursor" -> cursor = ReplayCursor(
                        afterSeq = json.optLong("nextAfterSeq", afterSeq),
                        hasMore = json.optBoolean("hasMore", false),
                        runStatus = json.optString("runStatus"),
                    )
                    "ledger_redacted", "done", "meta" -> Unit
                    else -> onEvent(json.toStreamEvent())
                }
            }
        }
        cursor
    }

    suspend fun streamDeviceChat(
        agentId: String,
        message: String,
        conversationId: String,
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        streamRequest(
            "/api/devices/${encode(agentId)}/chat/runs/stream",
            JSONObject()
                .put("message", message)
                .put("conversationId", conversationId),
            onEvent,
        )
    }

    suspend fun deviceConversations(agentId: String, origin: String): List<ConversationSummary> {
        // Both the agent id and the origin filter are URL-encoded. Titles fall back to a
        // device-specific default.
        val values = request("GET", "/api/devices/${encode(agentId)}/conversations?origin=${encode(origin)}") as? JSONArray ?: JSONArray()
        return (0 until values.length()).mapNotNull { index ->
            val item = values.optJSONObject(index) ?: return@mapNotNull null
            ConversationSummary(
                id = item.optString("id"),
                title = item.optString("title", "设备会话"),
                updatedAt = item.optString("updatedAt"),
            )
        }
    }

    private suspend fun streamRequest(
        path: String,
        body: JSONObject,
        onEvent: suspend (StreamEvent) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val token = auth.accessToken()
        val connection = open("${auth.gatewayBase()}$path", "POST", token).apply {
            // The read timeout is raised from open's 30 seconds to 600,000 ms (10 minutes),
            // because a stream may sit idle between events for a long time.
            readTimeout = 600000
            setRequestProperty("Accept", "application/x-ndjson")
            doOutput = true
        }
        // The body is written before responseCode is read, because reading the code sends the
        // request and closes the output side.
        connection.outputStream.use { output ->
            output.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        if (connection.responseCode !in 200..299) {
            val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            throw IllegalStateException(text.orEmpty().ifBlank { "HTTP ${connection.responseCode}" })
        }
        // Lines are delivered to onEvent one at a time as they arrive, and the call returns only
        // when the server closes the stream. A blank line is skipped, while any other line must
        // parse as JSON.
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isNotBlank()) onEvent(JSONObject(line).toStreamEvent())
            }
        }
    }

    private fun chatRequestBody(
        message: String,
        conversationId: String,
        options: ChatRequestOptions,
    ): JSONObject =
        JSONObject()
            .put("message", message)
            .put("conversationId", conversationId)
            .put("clientProtocol", 4)
            .put("clientFeatures", JSONArray(CLIENT_CHAT_FEATURES))
            .apply {
                // AUTO is the default and is never sent, so the server's own default applies. Only
                // attachment ids are sent, not the attachment contents.
                if (options.reasoningPreset != ReasoningPreset.AUTO) {
                    put("reasoningPreset", options.reasoningPreset.wireValue)
                }
                if (options.attachments.isNotEmpty()) {
                    put("attachmentIds", JSONArray(options.attachments.map { it.attachmentId }))
                }
            }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        baseUrl: String = auth.gatewayBase(),
    ): Any? = withContext(Dispatchers.IO) {
        val token = auth.accessToken()
        val connection = open("$baseUrl$path", method, token)
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // A missing error stream yields "", so the error message below falls back to the HTTP
        // status.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            throw IllegalStateException(json.optString("message", json.optString("error", "HTTP ${connection.responseCode}")))
        }
        // Any success body that is neither an array nor an object, including an empty body,
        // becomes an empty JSONObject. Callers that cast to JSONArray then fall back to an empty
        // list.
        val trimmed = text.trim()
        when {
            trimmed.startsWith("[") -> JSONArray(trimmed)
            trimmed.startsWith("{") -> JSONObject(trimmed)
            else -> JSONObject()
        }
    }

    /**
     * Applies the shared defaults to every authenticated call: a 10-second connect timeout, a
     * 30-second read timeout, a bearer token, a JSON content type, the device language and no
     * caching. Individual callers may then override these.
     */
    private fun open(url: String, method: String, token: String): HttpURLConnection =
        (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept-Language", acceptLanguage())
            useCaches = false
        }

    /**
     * A locale tagged "zh-CN" gives "zh-CN,zh;q=0.9". An undetermined locale ("und") or a blank
     * tag falls back to "en".
     */
    private fun acceptLanguage(): String {
        val locale = Locale.getDefault()
        val tag = locale.toLanguageTag()
        return if (tag.isNotBlank() && tag != "und") {
            "$tag,${locale.language};q=0.9"
        } else {
            "en"
        }
    }

    /**
     * This call sends no Authorization header, and failures come back as an UpdateStatus with
     * error instead of being thrown.
     */
    suspend fun checkUpdate(currentVersion: String): UpdateStatus = withContext(Dispatchers.IO) {
        val url = "${auth.gatewayBase()}/api/updates/check?product=android" +
            "&version=${encode(currentVersion)}&platform=android&arch=universal"
        val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            useCaches = false
        }
        try {
            // Any non-2xx status becomes an error status stamped with the check time. The catch
            // below also turns connection or parse exceptions into such a status.
            if (connection.responseCode !in 200..299) {
                return@withContext UpdateStatus(
                    checkedAtMs = System.currentTimeMillis(),
                    error = "HTTP ${connection.responseCode}",
                )
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            val download = json.optJSONObject("download")
            UpdateStatus(
                available = json.optBoolean("updateAvailable", false),
                mandatory = json.optBoolean("mandatory", false),
                latestVersion = json.optString("latestVersion"),
                notes = json.optString("notes"),
                publishedAt = json.optString("publishedAt"),
                downloadUrl = download?.optString("url").orEmpty(),
                checkIntervalMs = json.optLong("checkIntervalMs", DEFAULT_CHECK_INTERVAL_MS),
                checkedAtMs = System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            UpdateStatus(
                checkedAtMs = System.currentTimeMillis(),
                error = e.message ?: "网络错误",
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * URLEncoder targets form encoding and turns spaces into "+". Replacing "+" with "%20" makes
     * the result usable in paths. A literal "+" in the input is already "%2B" at that point, so it
     * is not affected; for example, "a b+c" becomes "a%20b%2Bc".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /**
     * Replaces the characters that could end the quoted filename or start a new header line. For
     * example, a"b/c.jar becomes a_b_c.jar.
     */
    private fun safeFilename(value: String): String =
        value.replace("\"", "_")
            .replace("\\", "_")
            .replace("/", "_")
            .replace("\r", "_")
            .replace("\n", "_")

    companion object {
        private val CLIENT_CHAT_FEATURES = listOf(
            "attachments-v1",
            "reasoning-presets-v1",
            "structured-questions-v1",
        )
        // 604,800,000 ms equals 7 × 24 × 60 × 60 × 1000. It is used when the update reply gives no
        // interval.
        const val DEFAULT_CHECK_INTERVAL_MS = 604_800_000L
        private const val MAX_PREVIEW_BYTES = 10 * 1024 * 1024
    }
}

/**
 * Every event field is read leniently, so a missing key yields "", an empty list or null depending
 * on the field. inputCapabilities is derived from the event object itself, so an event can carry
 * capability data at its top level.
 */
internal fun JSONObject.toStreamEvent(): StreamEvent {
    return StreamEvent(
        type = optString("type"), content = optString("content"),
        conversationId = optString("conversationId"), runId = optString("runId"),
        status = optString("status"), message = optString("message"),
        callId = optString("callId"), name = optString("name"),
        arguments = optString("arguments"),
        durationMs = if (has("durationMs")) optLong("durationMs") else null,
        success = if (has("success")) optBoolean("success") else null,
        questionId = optString("questionId"), question = optString("question"),
        options = optJSONArray("options").strings(), allowFreeform = optBoolean("allowFreeform", true),
        questions = optJSONArray("questions").questionItems(),
        errorCode = optString("errorCode"), plan = optJSONObject("plan").toPlan(),
        eventSequence = if (has("eventSequence")) optLong("eventSequence") else null,
        deviceTask = optJSONObject("deviceTask").toDeviceTaskRef(),
        inputCapabilities = toChatInputCapabilities()
    )
}

/**
 * A missing deviceTask object gives null rather than a reference with empty fields.
 */
private fun JSONObject?.toDeviceTaskRef(): DeviceTaskRef? {
    this ?: return null
    return DeviceTaskRef(
        agentId = optString("agentId"), deviceName = optString("deviceName"),
        deviceRunId = optString("deviceRunId"), deviceConversationId = optString("deviceConversationId")
    )
}

/**
 * Returns null when the plan object is absent. risk defaults to "MEDIUM". Step entries that are
 * not objects are skipped.
 */
internal fun JSONObject?.toPlan(): TaskPlanView? {
    this ?: return null
    val steps = optJSONArray("steps")
    return TaskPlanView(
        runId = optString("runId"), version = optInt("version"), status = optString("status"),
        summary = optString("summary"), risk = optString("risk", "MEDIUM"),
        scope = optJSONArray("scope").strings(), constraints = optJSONArray("constraints").strings(),
        verification = optJSONArray("verification").strings(),
        steps = buildList {
            if (steps != null) { for (i in 0 until steps.length()) steps.optJSONObject(i)?.let { item ->
                add(TaskPlanStepView(item.optString("id"), item.optString("title"),
                    item.optString("description"), item.optJSONArray("dependsOn").strings(),
                    item.optString("verification")))
            } }
        },
        feedback = optString("feedback")
    )
}

internal fun JSONObject.toChatAttachment(): ChatAttachmentView {
    val mimeType = optString("mimeType")
    // The declared kind wins: "IMAGE" maps to IMAGE and "PDF" maps to FILE. Any other kind falls
    // back to the mime type, so an unknown kind with "image/png" becomes IMAGE and one with
    // "text/plain" becomes FILE.
    val kind = when (optString("kind").uppercase(Locale.ROOT)) {
        "IMAGE" -> ChatAttachmentKind.IMAGE
        "PDF" -> ChatAttachmentKind.FILE
        else -> if (mimeType.startsWith("image/", ignoreCase = true)) ChatAttachmentKind.IMAGE else ChatAttachmentKind.FILE
    }
    return ChatAttachmentView(id = optString("id"), filename = optString("filename", "附件"), mimeType = mimeType, kind = kind,
        sizeBytes = optLong("sizeBytes"), width = nullableInt("width"), height = nullableInt("height"),
        pageCount = nullableInt("pageCount"), status = optString("status", "READY"), contentUrl = optString("contentUrl"))
}

internal fun JSONArray?.chatAttachments(): List<ChatAttachmentView> = buildList {
    if (this@chatAttachments == null) return@buildList
    // Attachments without an id are dropped, since an id is needed to fetch or reference them.
    for (i in 0 until length()) optJSONObject(i)?.toChatAttachment()?.takeIf { it.id.isNotBlank() }?.let(::add)
}

/**
 * Unlike optInt, this returns null for a missing key or a JSON null instead of 0.
 */
private fun JSONObject.nullableInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

internal fun JSONArray?.questionItems(): List<QuestionItem> {
    this ?: return emptyList()
    return buildList {
        // Items may be bare strings or objects with question, options and allowFreeform. Blank
        // questions are skipped, and allowFreeform defaults to true.
        for (i in 0 until length()) when (val item = opt(i)) {
            is String -> item.trim().takeIf { it.isNotBlank() }?.let { add(QuestionItem(question = it)) }
            is JSONObject -> {
                val question = item.optString("question").trim()
                if (question.isNotBlank()) add(QuestionItem(question, item.optJSONArray("options").questionOptions(), item.optBoolean("allowFreeform", true)))
            }
        }
    }
}

private fun JSONArray?.questionOptions(): List<QuestionOption> {
    this ?: return emptyList()
    return buildList {
        // Options may be bare strings or objects with a label and description. Blank labels are
        // skipped and both texts are trimmed.
        for (i in 0 until length()) when (val item = opt(i)) {
            is String -> item.trim().takeIf { it.isNotBlank() }?.let { add(QuestionOption(it)) }
            is JSONObject -> {
                val label = item.optString("label").trim()
                if (label.isNotBlank()) add(QuestionOption(label, item.optString("description").trim()))
            }
        }
    }
}

fun normalizeQuestionItems(
    structured: List<QuestionItem>,
    legacyQuestion: String,
    legacyOptions: List<String>,
    legacyAllowFreeform: Boolean,
): List<QuestionItem> {
    // Trims every question and option and drops blanks. For example, a structured list holding
    // only "  " is treated as empty, so the legacy question is used instead.
    val parsed = structured.mapNotNull { item ->
        val question = item.question.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
        QuestionItem(
            question = question,
            options = item.options.mapNotNull { option ->
                val label = option.label.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
                QuestionOption(label, option.description.trim())
            },
            allowFreeform = item.allowFreeform,
        )
    }
    if (parsed.isNotEmpty()) return parsed
    // The legacy fallback yields at most one item. A blank legacy question means there are no
    // questions at all.
    val question = legacyQuestion.trim().takeIf { it.isNotBlank() } ?: return emptyList()
    return listOf(
        QuestionItem(
            question = question,
            options = legacyOptions.mapNotNull { it.trim().takeIf { option -> option.isNotBlank() }?.let(::QuestionOption) },
            allowFreeform = legacyAllowFreeform,
        )
    )
}

internal fun JSONObject.toChatInputCapabilities(): ChatInputCapabilities {
    val root = optJSONObject("inputCapabilities")
    val modelCapabilities = optJSONObject("modelCapabilities")
    val inputSupport = modelCapabilities?.optJSONObject("input")
    // Capabilities combine three sources: explicit "inputCapabilities", the baseline "features"
    // list and the per-model "modelCapabilities". Each decision below prefers them in that order.
    val baselineFeatures = optJSONArray("features").strings().toSet()
    val modelAttachmentNames = listOf("IMAGE", "PDF", "DOCUMENT", "AUDIO", "VIDEO")
    // Only input kinds that the model object actually names are counted. For example,
    // {"IMAGE":"TRUE","PDF":"false"} gives [SUPPORTED, UNSUPPORTED].
    val modelAttachmentSupport = modelAttachmentNames.mapNotNull { name ->
        if (inputSupport?.has(name) == true) inputSupport.supportAvailability(name) else null
    }
    val attachmentsTransport = when {
        root?.has("attachments") == true -> root.featureAvailability("attachments")
        "chat-attachments" in baselineFeatures || "attachments-v1" in baselineFeatures -> FeatureAvailability.SUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    // One supported kind makes attachments supported. Otherwise any unknown kind keeps the result
    // unknown, and only an all-unsupported list yields UNSUPPORTED. No model data at all stays
    // UNKNOWN.
    val attachmentsModel = when {
        modelAttachmentSupport.any { it == FeatureAvailability.SUPPORTED } -> FeatureAvailability.SUPPORTED
        modelAttachmentSupport.any { it == FeatureAvailability.UNKNOWN } -> FeatureAvailability.UNKNOWN
        modelAttachmentSupport.isNotEmpty() -> FeatureAvailability.UNSUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    val modelReasoningLevels = modelCapabilities?.optJSONArray("reasoningLevels").strings()
    val reasoning = when {
        root?.has("reasoning") == true -> root.featureAvailability("reasoning")
        "reasoning-presets" in baselineFeatures || "reasoning-presets-v1" in baselineFeatures -> FeatureAvailability.SUPPORTED
        // A model that lists reasoningLevels counts as supporting reasoning only when at least one
        // non-blank level is listed.
        modelCapabilities?.has("reasoningLevels") == true -> if (modelReasoningLevels.isNotEmpty()) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    val attachment = root?.optJSONObject("attachments")
    // Explicit kinds come from attachments.kinds, falling back to the flat attachmentKinds list.
    // Values are matched to wire values ignoring case, and unmatched values are dropped.
    val explicitKinds = (attachment?.optJSONArray("kinds") ?: root?.optJSONArray("attachmentKinds"))
        .strings().mapNotNull { value -> ChatAttachmentKind.entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } }.toSet()
    val modelKinds = buildSet {
        if (inputSupport?.supportAvailability("IMAGE") == FeatureAvailability.SUPPORTED) add(ChatAttachmentKind.IMAGE)
        // Any supported non-image input maps to the single FILE kind.
        val supportsFile = listOf("PDF", "DOCUMENT", "AUDIO", "VIDEO").any { name ->
            inputSupport?.supportAvailability(name) == FeatureAvailability.SUPPORTED
        }
        if (supportsFile) add(ChatAttachmentKind.FILE)
    }
    val reasoningObject = root?.optJSONObject("reasoning")
    val explicitPresets = (reasoningObject?.optJSONArray("presets") ?: root?.optJSONArray("reasoningPresets"))
        .strings().mapNotNull { value -> ReasoningPreset.entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } }.distinct()
    // Maps the model's own reasoning level names onto the app's presets.
    val modelPresets = modelReasoningLevels.mapNotNull { value ->
        when (value.lowercase(Locale.ROOT)) {
            "none", "minimal", "low", "fast" -> ReasoningPreset.FAST
            "medium", "balanced" -> ReasoningPreset.BALANCED
            "high", "xhigh", "deep" -> ReasoningPreset.DEEP
            "max" -> ReasoningPreset.MAX
            else -> null
        }
    }.distinct()
    // Explicit lists replace what the model data implies, and the model data is only used when no
    // explicit values matched.
    val presets = explicitPresets.ifEmpty { modelPresets }
    val resolvedKinds = explicitKinds.ifEmpty { modelKinds }
    // AUTO is always offered first when reasoning is supported.
    val resolvedPresets = when {
        reasoning != FeatureAvailability.SUPPORTED -> emptyList()
        presets.isNotEmpty() && ReasoningPreset.AUTO !in presets -> listOf(ReasoningPreset.AUTO) + presets
        presets.isNotEmpty() -> presets
        else -> ReasoningPreset.entries
    }
    return ChatInputCapabilities(attachmentsTransport, attachmentsModel, resolvedKinds, reasoning, resolvedPresets)
}

/**
 * Reads the value as text, so both the strings "supported" and "true" and a JSON boolean true
 * count as supported. Anything else, including a missing key, is UNKNOWN.
 */
private fun JSONObject.supportAvailability(name: String): FeatureAvailability = when (optString(name).uppercase(Locale.ROOT)) {
    "SUPPORTED", "TRUE" -> FeatureAvailability.SUPPORTED
    "UNSUPPORTED", "FALSE" -> FeatureAvailability.UNSUPPORTED
    else -> FeatureAvailability.UNKNOWN
}
/**
 * Unlike supportAvailability, only a boolean or an object with a "supported" flag is understood
 * here. A string value such as "SUPPORTED" yields UNKNOWN.
 */
private fun JSONObject.featureAvailability(name: String): FeatureAvailability = when (val value = opt(name)) {
    is Boolean -> if (value) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
    is JSONObject -> if (value.optBoolean("supported", false)) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
    else -> FeatureAvailability.UNKNOWN
}
/**
 * Returns an empty list for a missing array. Non-string entries are coerced to text by optString,
 * and blank results are dropped.
 */
internal fun JSONArray?.strings(): List<String> = buildList {
    if (this@strings == null) return@buildList
    for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add)
}
