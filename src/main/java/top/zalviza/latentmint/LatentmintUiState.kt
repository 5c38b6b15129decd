/*
 * Holds the app's screen state as one immutable value: account session, current section, chat
 * messages and question drafts, attachments and their preview bytes, device and conversation
 * lists, model settings, update status and gateway choice. Every field has a default, so a
 * no-argument construction gives a starting state. Because this is a data class, a changed state
 * is made with copy() by passing only the fields that differ.
 */
package top.zalviza.latentmint

import java.util.UUID
import top.zalviza.latentmint.data.AccountSession
import top.zalviza.latentmint.data.ChatInputCapabilities
import top.zalviza.latentmint.data.ConversationSummary
import top.zalviza.latentmint.data.DeviceCapability
import top.zalviza.latentmint.data.DeviceSummary
import top.zalviza.latentmint.data.GatewayMode
import top.zalviza.latentmint.data.ModelSettings
import top.zalviza.latentmint.data.NativeSessionSummary
import top.zalviza.latentmint.data.PendingQuestion
import top.zalviza.latentmint.data.ReasoningPreset
import top.zalviza.latentmint.data.UpdateStatus

/**
 * The default conversationId is evaluated on each construction, so every instance built without
 * one gets a new random UUID. copy() keeps the existing id unless one is passed. The default
 * messages list holds a single system entry. attachmentPreviewBytes holds ByteArray values, and
 * array equality is by reference, so two states whose maps hold equal bytes in different arrays
 * are not equal.
 */
data class LatentmintUiState(
    val session: AccountSession? = null,
    val section: AppSection = AppSection.CHAT,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String = "",
    val pendingQuestion: PendingQuestion? = null,
    val questionIndex: Int = 0,
    val questionAnswers: List<QuestionAnswerDraft> = emptyList(),
    val reviewPlan: Boolean = false,
    val planDecisionRunId: String? = null,
    val conversations: List<ConversationSummary> = emptyList(),
    val historyLoading: Boolean = false,
    val devices: List<DeviceSummary> = emptyList(),
    val selectedDeviceId: String? = null,
    val selectedDeviceCapabilities: List<DeviceCapability> = emptyList(),
    val deviceDetailLoading: Boolean = false,
    val chatDeviceId: String? = null,
    val deviceUserSessions: List<ConversationSummary> = emptyList(),
    val deviceDelegatedSessions: List<ConversationSummary> = emptyList(),
    val pluginUploading: Boolean = false,
    val settings: ModelSettings = ModelSettings(),
    val chatInputCapabilities: ChatInputCapabilities = ChatInputCapabilities(),
    val reasoningPreset: ReasoningPreset = ReasoningPreset.AUTO,
    val pendingAttachments: List<PendingChatAttachment> = emptyList(),
    val attachmentPreviewBytes: Map<String, ByteArray> = emptyMap(),
    val attachmentPreviewLoading: Set<String> = emptySet(),
    val attachmentPreviewFailures: Set<String> = emptySet(),
    val availableModels: List<String> = emptyList(),
    val modelsLoading: Boolean = false,
    val sessions: List<NativeSessionSummary> = emptyList(),
    val messages: List<ChatEntry> = listOf(
        ChatEntry("system", "已准备好通过你的个人 Gateway 对话。"),
    ),
    val conversationId: String = UUID.randomUUID().toString(),
    val update: UpdateStatus = UpdateStatus(),
    val updateChecking: Boolean = false,
    val authBusy: Boolean = false,
    val authNotice: String = "",
    val pendingVerificationId: String = "",
    val gatewayMode: GatewayMode = GatewayMode.CLOUD,
    val gatewayBaseUrl: String = "https://gateway.example",
)
