/*
 * Holds a chat input's attachment and reasoning support, each as a three-state availability, and
 * merges partial capability updates. The derived attachments state combines transport and model
 * support. merge keeps older values wherever the newer update reports UNKNOWN.
 */
package top.zalviza.latentmint.data

data class ChatInputCapabilities(
    val attachmentTransport: FeatureAvailability = FeatureAvailability.UNKNOWN,
    val attachmentModel: FeatureAvailability = FeatureAvailability.UNKNOWN,
    val attachmentKinds: Set<ChatAttachmentKind> = emptySet(),
    val reasoning: FeatureAvailability = FeatureAvailability.UNKNOWN,
    val reasoningPresets: List<ReasoningPreset> = emptyList()
) {
    /**
     * Either side UNSUPPORTED wins, and SUPPORTED needs both sides; transport SUPPORTED with model
     * UNKNOWN gives UNKNOWN.
     */
    val attachments: FeatureAvailability
        get() = when {
            attachmentTransport == FeatureAvailability.UNSUPPORTED ||
                attachmentModel == FeatureAvailability.UNSUPPORTED -> FeatureAvailability.UNSUPPORTED
            attachmentTransport == FeatureAvailability.SUPPORTED &&
                attachmentModel == FeatureAvailability.SUPPORTED -> FeatureAvailability.SUPPORTED
            else -> FeatureAvailability.UNKNOWN
        }

    /** Attachments can be transported, but the selected model is not known to support them. */
    val attachmentBlockedByModel: Boolean
        get() = attachmentTransport == FeatureAvailability.SUPPORTED &&
            attachmentModel != FeatureAvailability.SUPPORTED

    /**
     * False only when transport, model and reasoning are all UNKNOWN; kinds or presets alone do
     * not count.
     */
    val advertised: Boolean
        get() = attachmentTransport != FeatureAvailability.UNKNOWN ||
            attachmentModel != FeatureAvailability.UNKNOWN ||
            reasoning != FeatureAvailability.UNKNOWN

    /** Capability fields may be partial; unknown fields do not erase older values. */
    fun merge(newer: ChatInputCapabilities): ChatInputCapabilities {
        // An update with no known availability field is ignored, even if it carries kinds or
        // presets.
        if (!newer.advertised) return this
        val model = newer.attachmentModel.takeIf { it != FeatureAvailability.UNKNOWN } ?: attachmentModel
        val transport = newer.attachmentTransport.takeIf { it != FeatureAvailability.UNKNOWN } ?: attachmentTransport
        val kinds = when {
            // Uses the merged model state, so an older UNSUPPORTED also clears kinds.
            model == FeatureAvailability.UNSUPPORTED -> emptySet()
            newer.attachmentKinds.isNotEmpty() -> newer.attachmentKinds
            else -> attachmentKinds
        }
        val reasoningState = newer.reasoning.takeIf { it != FeatureAvailability.UNKNOWN } ?: reasoning
        val presets = when {
            // Only the newer reasoning state clears presets; an older UNSUPPORTED with a newer
            // UNKNOWN keeps presets.
            newer.reasoning == FeatureAvailability.UNSUPPORTED -> emptyList()
            newer.reasoningPresets.isNotEmpty() -> newer.reasoningPresets
            else -> reasoningPresets
        }
        return ChatInputCapabilities(transport, model, kinds, reasoningState, presets)
    }
}
