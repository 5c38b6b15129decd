package top.zalviza.latentmint.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toStreamEvent(): StreamEvent {
    // These fields are null when absent so that 0 or false stay distinct from missing.
    // allowFreeform defaults to true.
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

private fun JSONObject?.toDeviceTaskRef(): DeviceTaskRef? {
    this ?: return null
    return DeviceTaskRef(
        agentId = optString("agentId"), deviceName = optString("deviceName"),
        deviceRunId = optString("deviceRunId"), deviceConversationId = optString("deviceConversationId")
    )
}

internal fun JSONObject?.toPlan(): TaskPlanView? {
    this ?: return null
    val steps = optJSONArray("steps")
    return TaskPlanView(
        runId = optString("runId"), version = optInt("version"), status = optString("status"),
        summary = optString("summary"), risk = optString("risk", "MEDIUM"),
        scope = optJSONArray("scope").strings(), constraints = optJSONArray("constraints").strings(),
        verification = optJSONArray("verification").strings(),
        steps = buildList {
            // Non-object step entries are skipped.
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
    // The wire kind takes precedence, and PDF is shown as FILE. For any other kind, the MIME type
    // decides.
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
    // Attachments with a blank id are dropped.
    for (i in 0 until length()) optJSONObject(i)?.toChatAttachment()?.takeIf { it.id.isNotBlank() }?.let(::add)
}

/**
 * This returns null both when the key is absent and when it is JSON null, instead of 0.
 */
private fun JSONObject.nullableInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

internal fun JSONArray?.questionItems(): List<QuestionItem> {
    this ?: return emptyList()
    return buildList {
        // Entries may be plain strings or objects. Other types and blank questions are skipped.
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
    // Structured items win as soon as one has a non-blank question. The legacy fields are used
    // only as a fallback, and a blank legacy question yields an empty list.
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
    val baselineFeatures = optJSONArray("features").strings().toSet()
    val modelAttachmentNames = listOf("IMAGE", "PDF", "DOCUMENT", "AUDIO", "VIDEO")
    val modelAttachmentSupport = modelAttachmentNames.mapNotNull { name ->
        if (inputSupport?.has(name) == true) inputSupport.supportAvailability(name) else null
    }
    // An explicit "attachments" key always wins, even when its value is neither a boolean nor an
    // object and so resolves to UNKNOWN. Feature flags are only consulted when the key is absent.
    val attachmentsTransport = when {
        root?.has("attachments") == true -> root.featureAvailability("attachments")
        "chat-attachments" in baselineFeatures || "attachments-v1" in baselineFeatures -> FeatureAvailability.SUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    // One SUPPORTED input type is enough to mark model attachments as SUPPORTED. UNSUPPORTED needs
    // every listed key to be present and refused. If no key is present at all, the result is
    // UNKNOWN.
    val attachmentsModel = when {
        modelAttachmentSupport.any { it == FeatureAvailability.SUPPORTED } -> FeatureAvailability.SUPPORTED
        modelAttachmentSupport.any { it == FeatureAvailability.UNKNOWN } -> FeatureAvailability.UNKNOWN
        modelAttachmentSupport.isNotEmpty() -> FeatureAvailability.UNSUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    val modelReasoningLevels = modelCapabilities?.optJSONArray("reasoningLevels").strings()
    // The order of precedence is explicit "reasoning", then feature flags, then model levels. A
    // present but empty "reasoningLevels" array gives UNSUPPORTED, not UNKNOWN.
    val reasoning = when {
        root?.has("reasoning") == true -> root.featureAvailability("reasoning")
        "reasoning-presets" in baselineFeatures || "reasoning-presets-v1" in baselineFeatures -> FeatureAvailability.SUPPORTED
        modelCapabilities?.has("reasoningLevels") == true -> if (modelReasoningLevels.isNotEmpty()) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
        else -> FeatureAvailability.UNKNOWN
    }
    val attachment = root?.optJSONObject("attachments")
    // The top-level "attachmentKinds" is read only when the nested "kinds" array is missing, not
    // when it is empty. Names that match no wire value are dropped.
    val explicitKinds = (attachment?.optJSONArray("kinds") ?: root?.optJSONArray("attachmentKinds"))
        .strings().mapNotNull { value -> ChatAttachmentKind.entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } }.toSet()
    val modelKinds = buildSet {
        // Only IMAGE maps to the image kind. Any other supported input type maps to FILE.
        if (inputSupport?.supportAvailability("IMAGE") == FeatureAvailability.SUPPORTED) add(ChatAttachmentKind.IMAGE)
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
    // Explicit presets replace model-derived ones only if at least one of them matched a known
    // preset.
    val presets = explicitPresets.ifEmpty { modelPresets }
    val resolvedKinds = explicitKinds.ifEmpty { modelKinds }
    // AUTO is always offered first when reasoning is supported.
    val resolvedPresets = when {
        // Presets are cleared unless reasoning is SUPPORTED, even when some were listed.
        reasoning != FeatureAvailability.SUPPORTED -> emptyList()
        // For example, [DEEP, FAST] becomes [AUTO, DEEP, FAST]. A list that already has AUTO keeps
        // its given order.
        presets.isNotEmpty() && ReasoningPreset.AUTO !in presets -> listOf(ReasoningPreset.AUTO) + presets
        presets.isNotEmpty() -> presets
        else -> ReasoningPreset.entries
    }
    return ChatInputCapabilities(attachmentsTransport, attachmentsModel, resolvedKinds, reasoning, resolvedPresets)
}

/**
 * optString turns a JSON boolean into "true" or "false", so both booleans and strings are accepted
 * here. A missing key yields "" and therefore UNKNOWN.
 */
private fun JSONObject.supportAvailability(name: String): FeatureAvailability = when (optString(name).uppercase(Locale.ROOT)) {
    "SUPPORTED", "TRUE" -> FeatureAvailability.SUPPORTED
    "UNSUPPORTED", "FALSE" -> FeatureAvailability.UNSUPPORTED
    else -> FeatureAvailability.UNKNOWN
}
/**
 * An object without "supported" counts as UNSUPPORTED, while a string value such as "true" counts
 * as UNKNOWN.
 */
private fun JSONObject.featureAvailability(name: String): FeatureAvailability = when (val value = opt(name)) {
    is Boolean -> if (value) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
    is JSONObject -> if (value.optBoolean("supported", false)) FeatureAvailability.SUPPORTED else FeatureAvailability.UNSUPPORTED
    else -> FeatureAvailability.UNKNOWN
}
/**
 * Blank entries are dropped, so the list can be shorter than the array.
 */
internal fun JSONArray?.strings(): List<String> = buildList {
    if (this@strings == null) return@buildList
    for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add)
}
