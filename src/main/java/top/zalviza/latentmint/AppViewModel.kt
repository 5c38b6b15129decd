/*
 * Keeps the app's one UI state in a StateFlow and turns user actions and gateway stream events
 * into new copies of it. Most actions go through work, which launches a coroutine in the
 * view-model scope, sets a busy flag and writes any failure into error. Auth actions wrap work
 * again so the string they return becomes a notice. Chat sends and answers run a stream and fold
 * each StreamEvent into the assistant entry for its run. When the stream ends with the run still
 * live, followRun polls replayed events, and a per-run sequence cursor keeps any event from being
 * applied twice.
 */
package top.zalviza.latentmint

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.zalviza.latentmint.data.ChatAttachmentKind
import top.zalviza.latentmint.data.ChatAttachmentRef
import top.zalviza.latentmint.data.ChatInputCapabilities
import top.zalviza.latentmint.data.ChatRequestOptions
import top.zalviza.latentmint.data.ConversationSummary
import top.zalviza.latentmint.data.DeviceCapability
import top.zalviza.latentmint.data.DeviceSummary
import top.zalviza.latentmint.data.DeviceTaskRef
import top.zalviza.latentmint.data.FeatureAvailability
import top.zalviza.latentmint.data.GatewayApi
import top.zalviza.latentmint.data.ModelSettings
import top.zalviza.latentmint.data.NativeAuthClient
import top.zalviza.latentmint.data.NativeSessionSummary
import top.zalviza.latentmint.data.PendingQuestion
import top.zalviza.latentmint.data.QuestionItem
import top.zalviza.latentmint.data.ReasoningPreset
import top.zalviza.latentmint.data.SecureSessionStore
import top.zalviza.latentmint.data.StreamEvent
import top.zalviza.latentmint.data.normalizeQuestionItems

/**
 * Byte caps used by checkAttachment: 10 MiB is 10,485,760 bytes for images and 25 MiB is
 * 26,214,400 bytes for PDFs; the error message divides the cap back into whole megabytes.
 */
private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
private const val MAX_PDF_BYTES = 25 * 1024 * 1024
/**
 * Checked in addAttachment before a new entry is added; entries still uploading, failed or being
 * deleted count toward it until they are removed.
 */
private const val MAX_ATTACHMENTS_PER_MESSAGE = 5

/**
 * Labels for finished or waiting run statuses, shared by runHeadline and deviceNote; a status
 * missing here falls back to a generic ended label in both.
 */
private val RUN_STATUS_TEXT = mapOf(
    "SUCCEEDED" to "已完成",
    "FAILED" to "执行失败",
    "BLOCKED" to "已阻塞",
    "BUDGET_EXHAUSTED" to "预算用尽",
    "WAITING_USER" to "等待回答",
    "WAITING_TASKS" to "后台任务执行中",
    "CANCELLED" to "已取消",
)

/**
 * Makes one draft per question, in order; a question with no options starts in custom-text mode
 * because there is nothing to pick.
 */
fun initialQuestionDrafts(questions: List<QuestionItem>): List<QuestionAnswerDraft> =
    questions.map { question -> QuestionAnswerDraft(useCustom = question.options.isEmpty()) }

/**
 * Returns null unless there is exactly one non-blank draft per question, so drafts left over from
 * a different question set count as unanswered.
 */
fun combinedQuestionAnswer(pending: PendingQuestion, drafts: List<QuestionAnswerDraft>): String? {
    if (pending.questions.isEmpty() || drafts.size != pending.questions.size) return null
    val answers = drafts.map { it.answerText }
    if (answers.any { it.isBlank() }) return null
    // One question sends its answer bare; several are joined by newlines into numbered blocks,
    // each the question text followed by an answer line, e.g. "1. <q1>", "答：<a1>", "2. <q2>",
    // "答：<a2>".
    if (pending.questions.size == 1) return answers.first()
    return pending.questions.mapIndexed { index, question ->
        "${index + 1}. ${question.question}\n答：${answers[index]}"
    }.joinToString("\n")
}

/**
 * Null, zero or negative durations give an empty string, which runHeadline then leaves out.
 */
fun formatRunDuration(ms: Long?): String {
    if (ms == null || ms <= 0) return ""
    // A positive duration under a second rounds up to 1 s. For example, 125,000 ms gives 2 min 5
    // s, and 3,725,000 ms is 3725 s or 62 min, shown as 1 h 2 min because seconds are dropped once
    // hours appear.
    val totalSeconds = (ms / 1000).coerceAtLeast(1)
    if (totalSeconds < 60) return "$totalSeconds 秒"
    val minutes = totalSeconds / 60
    if (minutes < 60) return "$minutes 分 ${totalSeconds % 60} 秒"
    return "${minutes / 60} 小时 ${minutes % 60} 分"
}

/**
 * While streaming, only the step count is shown; afterwards the headline joins the status label,
 * the duration when known and the step count with " · ".
 */
fun runHeadline(entry: ChatEntry): String {
    val stepCount = entry.allSteps.size
    if (entry.streaming) {
        return if (stepCount > 0) "正在执行任务 · $stepCount 个步骤"
        else "正在执行任务…"
    }
    val parts = buildList {
        add(RUN_STATUS_TEXT[entry.runStatus] ?: "已结束")
        formatRunDuration(entry.runDurationMs).takeIf { it.isNotBlank() }?.let { add("用时 $it") }
        if (stepCount > 0) add("$stepCount 个步骤")
    }
    return parts.joinToString(" · ")
}

/**
 * Any running step outranks errors. Otherwise the summary names the first two steps, adds a total
 * when there are more than two, and starts with a warning sign if any step failed.
 */
fun stepsGroupSummary(item: ChatTimelineItem): String {
    val runningCount = item.steps.count { it.status == "running" }
    if (runningCount > 0) return "正在调用 $runningCount 项能力"
    val hasError = item.steps.any { it.status == "error" }
    val first = item.steps.take(2).joinToString("、") { operationName(it.name) }
    val more = if (item.steps.size > 2) " 等 ${item.steps.size} 项" else ""
    return "${if (hasError) "⚠ " else ""}执行了 $first$more"
}

/**
 * Strips the latentmint_ prefix and turns each run of underscores or hyphens into one space, so
 * latentmint_read__file becomes "read file"; a name that ends up blank gets a generic label.
 */
private fun operationName(value: String): String =
    value.removePrefix("latentmint_")
        .replace(Regex("[_-]+"), " ")
        .trim()
        .ifBlank { "远程能力" }

private fun runningOperationStatus(name: String): String =
    "正在执行 ${operationName(name)}…"

/**
 * Builds the id from the device run id and the capability name, so started, progress and done
 * events for one task update the same ChatStep in withStep. A blank run id falls back to a fixed
 * word.
 */
internal fun deviceStepId(event: StreamEvent): String {
    val runId = event.deviceTask?.deviceRunId?.takeIf { it.isNotBlank() } ?: "device"
    val capability = event.name.ifBlank { "设备能力" }
    return "$runId:$capability"
}

/**
 * The text returned here decides grouping in withStep: started and done events always give a note,
 * while progress gives one only when it has content, and other types give an empty note.
 */
internal fun deviceNote(event: StreamEvent): String {
    val deviceName = event.deviceTask?.deviceName?.takeIf { it.isNotBlank() } ?: "设备"
    return when (event.type) {
        "device_task_started" -> "已委派给 $deviceName：${event.content.trim()}"
        "device_task_done" -> "$deviceName 的任务${RUN_STATUS_TEXT[event.status] ?: "已结束"}"
        "device_progress" -> if (event.content.isBlank()) "" else "$deviceName：${event.content.trim()}"
        else -> ""
    }
}

/**
 * With zero or one running step, it reports that single step, and a missing name falls back to the
 * generic label; with more, it names two and counts the total as parallel work.
 */
internal fun runningTraceStatus(steps: List<ChatStep>): String {
    val running = steps.filter { it.status == "running" }
    if (running.size <= 1) return runningOperationStatus(running.firstOrNull()?.name ?: "")
    val names = running.take(2).joinToString("、") { operationName(it.name) }
    val more = if (running.size > 2) " 等 ${running.size} 项" else ""
    return "正在并行执行 $names$more…"
}

internal fun completedOperationStatus(name: String, success: Boolean): String =
    if (success) "${operationName(name)} 已完成，正在等待模型整理结果…"
    else "${operationName(name)} 未完成，正在决定下一步…"

/**
 * AUTO is always accepted. Any other preset needs reasoning to be SUPPORTED and the preset to be
 * listed in reasoningPresets.
 */
internal fun ChatInputCapabilities.accepts(preset: ReasoningPreset): Boolean =
    preset == ReasoningPreset.AUTO ||
        (reasoning == FeatureAvailability.SUPPORTED && preset in reasoningPresets)

/**
 * Null clears the question, the index and the drafts. If the run id and question id match the one
 * shown, the state is returned unchanged, so repeated or replayed question events keep the user's
 * typed answers. A new question resets the index and the drafts.
 */
fun LatentmintUiState.withPendingQuestion(pending: PendingQuestion?): LatentmintUiState {
    if (pending == null) {
        return copy(pendingQuestion = null, questionIndex = 0, questionAnswers = emptyList())
    }
    if (pendingQuestion?.runId == pending.runId && pendingQuestion.questionId == pending.questionId) return this
    return copy(
        pendingQuestion = pending,
        questionIndex = 0,
        questionAnswers = initialQuestionDrafts(pending.questions),
    )
}

/** Run states that are still going without the user, so their events are replayed until they end. */
private val LIVE_RUN_STATUSES = setOf("RUNNING", "QUEUED", "WAITING_TASKS")

/**
 * Creates the session store, the auth client built on it and the gateway API built on the auth
 * client, all shared by every action below.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = SecureSessionStore(application)
    internal val auth = NativeAuthClient(application, store)
    val api = GatewayApi(auth)
    // The only mutable state: every change goes through update, except logout, which assigns it.
    // The UI reads it through uiState.
    private val state = MutableStateFlow(freshState())
    val uiState: StateFlow<LatentmintUiState> = state.asStateFlow()
    // Highest applied event sequence per run id, shared by live streams and replay followers. It
    // is both the cursor sent to replayRunEvents and the bound applyStreamEvent uses to skip
    // duplicates.
    private val lastSequence = ConcurrentHashMap<String, Long>()
    // At most one replay job per run id; registering a new job cancels the one it replaces.
    private val followers = ConcurrentHashMap<String, Job>()

    data class RefreshPayload(
        val devices: List<DeviceSummary>,
        val settings: ModelSettings,
        val sessions: List<NativeSessionSummary>,
        val conversations: List<ConversationSummary>,
    )

    // A stored session means the user is already signed in, so data loads at start-up.
    init {
        if (state.value.session != null) refresh()
    }

    // A default state that carries only the stored session and gateway endpoint; it is used at
    // start-up and on logout to drop everything else.
    private fun freshState(): LatentmintUiState {
        val endpoint = store.endpoint()
        return LatentmintUiState(session = store.session(), gatewayMode = endpoint.mode, gatewayBaseUrl = endpoint.baseUrl)
    }

    /** Runs [block], marking [busy] while it runs and showing any failure in error. */
    private fun work(
        busy: (LatentmintUiState, Boolean) -> LatentmintUiState = { s, _ -> s },
        block: suspend () -> Unit,
    ) = viewModelScope.launch {
        // The flag is set inside the coroutine before block runs and cleared in finally, so it
        // resets after success, failure and cancellation alike.
        state.update { busy(it, true) }
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the scope is not shown as an error.
            throw e
        } catch (e: Exception) {
            // Shows the exception message, or its class name when there is none, and rereads the
            // stored session so the state matches the store after a failed call.
            state.update { it.copy(error = e.message ?: e.javaClass.simpleName, session = store.session()) }
        } finally {
            state.update { busy(it, false) }
        }
    }

    // Clears any old error and notice first, then shows the string the block returns as the
    // notice; authBusy stays set for the whole call.
    private fun authCall(block: suspend () -> String) = work({ s, b -> s.copy(authBusy = b) }) {
        state.update { it.copy(error = "", authNotice = "") }
        val notice = block()
        state.update { it.copy(authNotice = notice) }
    }

    // Called at the end of an auth block after a successful sign-in: it publishes the new session,
    // starts a separate refresh and returns the notice text.
    private fun signedIn(): String {
        state.update { it.copy(session = store.session()) }
        refresh()
        return "已登录"
    }

    // Publishes the stored endpoint and session after the gateway has been switched.
    private fun syncEndpoint() {
        val endpoint = store.endpoint()
        state.update { it.copy(session = store.session(), gatewayMode = endpoint.mode, gatewayBaseUrl = endpoint.baseUrl) }
    }

    fun refresh() {
        // Nothing loads without a stored session.
        if (store.session() == null) return
        work({ s, b -> s.copy(loading = b) }) { reload() }
    }

    // Has no error handling of its own, so it must run inside work; loader failures reach work's
    // error handling.
    private suspend fun reload() {
        val payload = RefreshPayloadLoader(this).load()
        state.update {
            it.copy(
                devices = payload.devices,
                settings = payload.settings,
                sessions = payload.sessions,
                conversations = payload.conversations,
                chatInputCapabilities = it.chatInputCapabilities.merge(payload.settings.inputCapabilities),
            )
        }
        val update = state.value.update
        // Runs the update check on the first load, when checkedAtMs is 0, or once checkIntervalMs
        // has passed. For example, with a one-hour interval, a reload 30 minutes after a check
        // skips it.
        if (update.checkedAtMs == 0L || System.currentTimeMillis() - update.checkedAtMs >= update.checkIntervalMs) checkUpdate()
    }

    fun selectSection(section: AppSection) {
        state.update { it.copy(section = section) }
        // Each visit to history reloads the conversation list.
        if (section == AppSection.HISTORY) loadConversations()
    }

    fun dismissError() = state.update { it.copy(error = "") }

    // Sign-in and account

    fun loginWithPassword(email: String, password: String) = authCall {
        // The email is trimmed, but the password is sent exactly as typed.
        auth.loginWithPassword(email.trim(), password)
        signedIn()
    }

    // Only opens the browser; sign-in finishes in handleIntent when the redirect comes back.
    fun beginLogin(activity: Activity) = authCall {
        auth.beginLogin(activity)
        "已在浏览器中打开登录页"
    }

    fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "latentmint" || uri.host != "oauth") return
        authCall {
            auth.completeLogin(uri)
            signedIn()
        }
    }

    fun requestRegistrationCode(email: String) = authCall {
        // The verification id is kept in state because register must send it along with the code.
        val verificationId = auth.requestRegistrationCode(email.trim())
        state.update { it.copy(pendingVerificationId = verificationId) }
        "验证码已发送到 ${email.trim()}"
    }

    fun register(email: String, password: String, displayName: String, code: String) = authCall {
        // Sends the id from the last requestRegistrationCode. It is cleared only after success, so
        // a failed attempt can be retried with the same code.
        auth.register(email.trim(), password, displayName.trim(), state.value.pendingVerificationId, code.trim())
        state.update { it.copy(pendingVerificationId = "") }
        "账号已创建，请登录"
    }

    fun useSelfHosted(address: String) = authCall {
        // The endpoint is read back from the store, so the notice shows the address as stored, not
        // as typed.
        auth.useSelfHosted(address)
        syncEndpoint()
        "已使用自部署网关 ${store.endpoint().baseUrl}"
    }

    fun useCloud() = authCall {
        auth.useCloud()
        syncEndpoint()
        "已切换到云端"
    }

    fun signInToSelfHostedGateway(username: String, password: String) = authCall {
        auth.signInToSelfHostedGateway(username.trim(), password)
        signedIn()
    }

    fun logout() = authCall {
        auth.logout()
        // Replaces the whole state with a fresh one, dropping messages, devices and settings.
        state.value = freshState()
        "已退出登录"
    }

    // Chat

    private fun LatentmintUiState.freshConversation(): LatentmintUiState {
        // Takes the conversation id and starting messages from a default state, then also clears
        // pending attachments and the pending question.
        val fresh = LatentmintUiState()
        return copy(conversationId = fresh.conversationId, messages = fresh.messages, pendingAttachments = emptyList())
            .withPendingQuestion(null)
    }

    fun newConversation() = state.update { it.freshConversation() }

    fun setReasoningPreset(preset: ReasoningPreset) {
        // A preset the current model can't take is ignored without an error.
        if (state.value.chatInputCapabilities.accepts(preset)) state.update { it.copy(reasoningPreset = preset) }
    }

    fun setReviewPlan(enabled: Boolean) = state.update { it.copy(reviewPlan = enabled) }

    fun send(text: String) {
        val s = state.value
        val message = text.trim()
        // Blank text, or a send while another is in flight, is ignored.
        if (message.isBlank() || s.sending) return
        // If any attachment is not ready, the whole send stops with an error.
        if (s.pendingAttachments.any { !it.ready }) {
            state.update { it.copy(error = "请等待附件上传完成") }
            return
        }
        val attachments = s.pendingAttachments.mapNotNull { it.remote }
        // A stored preset that the current capabilities no longer accept is sent as AUTO.
        val preset = s.reasoningPreset.takeIf { s.chatInputCapabilities.accepts(it) } ?: ReasoningPreset.AUTO
        val options = ChatRequestOptions(preset, attachments.map { ChatAttachmentRef(it.id, it.filename, it.mimeType) })
        // Appends the user message and an empty streaming assistant entry before the call, so
        // early events without a run id still have an entry to fill. Pending attachments are
        // cleared at the same time.
        state.update {
            it.copy(
                error = "",
                pendingAttachments = emptyList(),
                messages = it.messages + ChatEntry("user", message, attachments = attachments) +
                    ChatEntry("assistant", "", streaming = true),
            )
        }
        // Uses the snapshot s, so changing the device or plan review after tapping send doesn't
        // affect this request.
        stream { onEvent ->
            val deviceId = s.chatDeviceId
            // A selected device wins over plan review; only the two non-device calls carry the
            // reasoning and attachment options.
            when {
                deviceId != null -> api.streamDeviceChat(deviceId, message, s.conversationId, onEvent)
                s.reviewPlan -> api.streamPlannedChat(message, s.conversationId, options, onEvent)
                else -> api.streamChat(message, s.conversationId, options, onEvent)
            }
        }
    }

    /** Runs one stream with `sending` set, then follows its run if it is still going. */
    private fun stream(
        busy: (LatentmintUiState, Boolean) -> LatentmintUiState = { s, b -> s.copy(sending = b) },
        consume: suspend (StreamEvent) -> Unit = { consumeStreamEvent(it) },
        call: suspend (suspend (StreamEvent) -> Unit) -> Unit,
    ) = work(busy) {
        // Keeps the last non-blank run id seen, which decides after the stream whether to follow
        // the run.
        var runId = ""
        try {
            call { event ->
                if (event.runId.isNotBlank()) runId = event.runId
                consume(event)
            }
        } finally {
            // Runs in finally, so no entry stays marked as streaming after the call ends or fails.
            state.update { s -> s.copy(messages = s.messages.map { if (it.streaming) it.copy(streaming = false) else it }) }
        }
        // Takes runStatus from the newest entry of that run. A run still in a live status such as
        // WAITING_TASKS when the stream closes is followed; a run that ended with SUCCEEDED stops
        // here.
        val status = state.value.messages.lastOrNull { it.runId == runId }?.runStatus
        if (runId.isNotBlank() && status in LIVE_RUN_STATUSES) followRun(runId)
    }

    /** Replays the events of a run that is still going, one follower a run, until it ends. */
    private fun followRun(runId: String) {
        // put returns the job already registered for this run, and that job is cancelled, leaving
        // only the newest follower polling.
        followers.put(runId, work { replayUntilEnded(runId) })?.cancel()
    }

    // Loops until a page reports no more events and a status that is no longer live.
    private suspend fun replayUntilEnded(runId: String) {
        while (true) {
            // Asks for events after the stored cursor, starting from 0 for a run not seen before;
            // each event goes through applyStreamEvent, which skips events already applied.
            val cursor = api.replayRunEvents(runId, lastSequence[runId] ?: 0L) { applyStreamEvent(it) }
            lastSequence[runId] = cursor.afterSeq
            // Further pages are fetched right away; only when caught up and still live does it
            // wait 500 ms before polling again.
            if (cursor.hasMore) continue
            if (cursor.runStatus !in LIVE_RUN_STATUSES) break
            delay(500)
        }
    }

    fun applyStreamEvent(event: StreamEvent) {
        // Events that lack a sequence number or a run id are always applied.
        val seq = event.eventSequence
        if (seq != null && event.runId.isNotBlank()) {
            // A replayed event that was already applied is skipped.
            if (seq <= (lastSequence[event.runId] ?: 0L)) return
            // Moves the cursor with each applied event. For example, with the cursor at 7, events
            // 5 and 7 are skipped and event 8 moves it to 8.
            lastSequence[event.runId] = seq
        }
        state.update { it.withEvent(event) }
    }

    // Applies an event's effects on the whole state first, then folds the event into one assistant
    // entry.
    private fun LatentmintUiState.withEvent(event: StreamEvent): LatentmintUiState {
        var s = this
        when (event.type) {
            "run_start" -> if (event.conversationId.isNotBlank()) s = s.copy(conversationId = event.conversationId)
            "input_capabilities" -> s = s.copy(chatInputCapabilities = s.chatInputCapabilities.merge(event.inputCapabilities))
            "error" -> s = s.copy(error = event.message.ifBlank { event.errorCode.ifBlank { "运行出错" } })
            "question" -> s = s.withPendingQuestion(
                PendingQuestion(
                    runId = event.runId,
                    questionId = event.questionId,
                    question = event.question,
                    options = event.options,
                    allowFreeform = event.allowFreeform,
                    questions = normalizeQuestionItems(event.questions, event.question, event.options, event.allowFreeform),
                ),
            )
        }
        val messages = s.messages.toMutableList()
        // Picks the newest assistant entry of the event's run. Failing that, it takes the newest
        // streaming assistant entry not yet tied to a run, such as the placeholder send adds.
        // Failing both, it appends a new streaming entry.
        var index = messages.indexOfLast { it.role == "assistant" && event.runId.isNotBlank() && it.runId == event.runId }
        if (index < 0) index = messages.indexOfLast { it.role == "assistant" && it.streaming && it.runId.isBlank() }
        if (index < 0) {
            messages += ChatEntry("assistant", "", streaming = true)
            index = messages.lastIndex
        }
        messages[index] = messages[index].withEvent(event)
        return s.copy(messages = messages)
    }

    private fun ChatEntry.withEvent(event: StreamEvent): ChatEntry {
        // An entry without a run takes the run id of the first event that has one, so later events
        // find it by id.
        val entry = if (runId.isBlank() && event.runId.isNotBlank()) copy(runId = event.runId) else this
        return when (event.type) {
            "text_delta" -> entry.copy(content = entry.content + event.content)
            "plan" -> entry.copy(plan = event.plan)
            "run_end" -> entry.copy(runStatus = event.status, runDurationMs = event.durationMs, streaming = false, activityStatus = "")
            "tool_call_start" -> entry.withStep(ChatStep(event.callId, event.name, event.arguments))
                .let { it.copy(activityStatus = runningTraceStatus(it.allSteps)) }
            "tool_call_result" -> {
                // A missing success flag counts as success; only an explicit false marks the step
                // as an error.
                val success = event.success != false
                entry.withStep(ChatStep(event.callId, event.name, event.arguments, if (success) "done" else "error", event.durationMs))
                    .copy(activityStatus = completedOperationStatus(event.name, success))
            }
            "device_task_started", "device_progress", "device_task_done" -> {
                val done = event.type == "device_task_done"
                // A blank status or SUCCEEDED counts as success, and any other status marks the
                // finished device step as an error. Started and progress events keep the step
                // running.
                val success = event.status.isBlank() || event.status == "SUCCEEDED"
                val device = event.deviceTask?.deviceName.orEmpty()
                val step = ChatStep(
                    id = deviceStepId(event),
                    name = event.name,
                    arguments = event.content.takeIf { event.type == "device_task_started" }.orEmpty(),
                    status = if (!done) "running" else if (success) "done" else "error",
                    durationMs = event.durationMs,
                    device = device,
                )
                // Started and done events always bring a note, so they open a new timeline group
                // for the device; progress without text only updates the step.
                val updated = entry.withStep(step, deviceNote(event), device)
                updated.copy(
                    activityStatus = if (done) completedOperationStatus(event.name, success) else runningTraceStatus(updated.allSteps),
                )
            }
            else -> entry
        }
    }

    /**
     * Updates the step with the same id in place. A new step joins the last group of the same device,
     * unless a note comes with it: a note starts a new group.
     */
    private fun ChatEntry.withStep(step: ChatStep, note: String = "", device: String = ""): ChatEntry {
        // Matches the step id across the whole timeline, not just the last group.
        val known = timeline.any { item -> item.steps.any { it.id == step.id } }
        if (known) {
            // When a known step is updated, blank incoming arguments keep the arguments already
            // stored, so result and later device events without arguments don't erase them.
            val items = timeline.map { item ->
                item.copy(steps = item.steps.map { if (it.id == step.id) step.copy(arguments = step.arguments.ifBlank { it.arguments }) else it })
            }
            // A known step keeps its place; a note that comes with it is appended after it as a
            // group with no steps.
            return copy(timeline = if (note.isBlank()) items else items + ChatTimelineItem(note = note, device = device))
        }
        val last = timeline.lastOrNull()
        return when {
            // A new step without a note joins the last group only if that group has the same
            // device. Tool steps pass an empty device, so they group with one another but never
            // join a device group.
            note.isBlank() && last != null && last.device == device ->
                copy(timeline = timeline.dropLast(1) + last.copy(steps = last.steps + step))
            else -> copy(timeline = timeline + ChatTimelineItem(note = note, steps = listOf(step), device = device))
        }
    }

    // Plan review and questions

    fun decidePlan(entry: ChatEntry, approve: Boolean, comment: String = "") {
        // Only a plan that was not auto-approved can be decided, on an entry waiting for review,
        // and while no other decision is in flight.
        val plan = entry.visiblePlan ?: return
        if (!entry.awaitingPlanReview || state.value.planDecisionRunId != null) return
        // A revision must say what to change; an approval may have a blank comment.
        if (!approve && comment.isBlank()) {
            state.update { it.copy(error = "请写下需要修改的地方") }
            return
        }
        val handler = DecidePlanEventHandler(this)
        // Marks the run's assistant entries as streaming again for the decision's events. While
        // the call is open, planDecisionRunId holds the run id, which blocks a second decision.
        state.update { s -> s.copy(error = "", messages = s.messages.map { if (it.runId == entry.runId && it.role == "assistant") it.copy(streaming = true) else it }) }
        stream({ s, busy -> s.copy(planDecisionRunId = if (busy) entry.runId else null) }, { handler(it) }) { onEvent ->
            api.streamPlanDecision(entry.runId, plan.version, if (approve) "APPROVE" else "REVISE", comment.trim(), onEvent)
        }
    }

    fun selectQuestion(index: Int) = state.update { it.copy(questionIndex = index) }

    // An index outside the list leaves the drafts unchanged.
    fun updateQuestionDraft(index: Int, draft: QuestionAnswerDraft) = state.update { s ->
        s.copy(questionAnswers = s.questionAnswers.mapIndexed { i, old -> if (i == index) draft else old })
    }

    fun submitAnswer() {
        val s = state.value
        val pending = s.pendingQuestion ?: return
        // Null means some question is unanswered, or the drafts don't line up with the questions.
        val answer = combinedQuestionAnswer(pending, s.questionAnswers)
        if (answer == null) {
            state.update { it.copy(error = "请先回答每个问题") }
            return
        }
        // The assistant placeholder already carries the run id, so resumed events fold into it.
        // The question is cleared before the stream starts.
        state.update {
            it.copy(
                error = "",
                messages = it.messages + ChatEntry("user", answer) + ChatEntry("assistant", "", streaming = true, runId = pending.runId),
            ).withPendingQuestion(null)
        }
        stream { onEvent -> api.streamAnswer(pending.runId, pending.questionId, answer, onEvent) }
    }

    // Attachments

    fun addAttachment(uri: Uri) {
        // The count includes attachments that are uploading, failed or being deleted.
        if (state.value.pendingAttachments.size >= MAX_ATTACHMENTS_PER_MESSAGE) {
            state.update { it.copy(error = "每条消息最多 $MAX_ATTACHMENTS_PER_MESSAGE 个附件") }
            return
        }
        // A random local id tracks the entry until it has a server id.
        val localId = UUID.randomUUID().toString()
        // Adds the entry before reading the file, so it counts toward the limit right away.
        state.update { it.copy(pendingAttachments = it.pendingAttachments + PendingChatAttachment(localId, uri.toString())) }
        viewModelScope.launch {
            val file = try {
                // If reading or checking fails, the entry is removed and the message shown, and
                // the upload never starts.
                readSelectedAttachmentFor(uri).also { checkAttachment(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { s -> s.copy(error = e.message ?: "无法读取附件", pendingAttachments = s.pendingAttachments.filterNot { it.localId == localId }) }
                return@launch
            }
            // Name, type and size are filled in before the upload begins.
            updateAttachment(localId) { it.copy(filename = file.filename, mimeType = file.mimeType, sizeBytes = file.bytes.size.toLong()) }
            try {
                // Progress is reported by local id. If the upload fails, the entry stays, marked
                // FAILED with its message, whereas a read failure removes it.
                val remote = api.uploadChatAttachment(file.filename, file.mimeType, file.bytes, onProgress = { reportUploadProgress(localId, it) })
                updateAttachment(localId) { it.copy(status = AttachmentUploadStatus.READY, progress = 100, remote = remote) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateAttachment(localId) { it.copy(status = AttachmentUploadStatus.FAILED, error = e.message ?: "上传失败") }
            }
        }
    }

    private fun checkAttachment(file: SelectedAttachment) {
        val kind = when {
            file.mimeType.startsWith("image/") -> ChatAttachmentKind.IMAGE
            file.mimeType == "application/pdf" -> ChatAttachmentKind.FILE
            else -> throw IllegalArgumentException("只能添加图片或 PDF")
        }
        // For example, a 12 MB PNG fails the 10 MB image cap, while a 12 MB PDF passes the 25 MB
        // cap.
        val limit = if (kind == ChatAttachmentKind.IMAGE) MAX_IMAGE_BYTES else MAX_PDF_BYTES
        require(file.bytes.size <= limit) { "${file.filename} 超过 ${limit / 1024 / 1024}MB 上限" }
        val capabilities = state.value.chatInputCapabilities
        // The current model must also allow attachments; an empty list of kinds lets any accepted
        // kind through.
        require(capabilities.attachments != FeatureAvailability.UNSUPPORTED && !capabilities.attachmentBlockedByModel) { "当前模型不支持附件" }
        require(capabilities.attachmentKinds.isEmpty() || kind in capabilities.attachmentKinds) { "当前模型不支持此类附件" }
    }

    internal fun updateAttachment(localId: String, change: (PendingChatAttachment) -> PendingChatAttachment) = state.update { s ->
        s.copy(pendingAttachments = s.pendingAttachments.map { if (it.localId == localId) change(it) else it })
    }

    // Runs on the IO dispatcher because it queries the resolver and reads the whole file into
    // memory.
    internal suspend fun readSelectedAttachment(uri: Uri): SelectedAttachment = withContext(Dispatchers.IO) {
        val resolver = getApplication<Application>().contentResolver
        // A failed name query is ignored. The name then falls back to the URI's last path segment,
        // and after that to a fixed label.
        val name = runCatching {
            resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "附件"
        // When the resolver gives no type, it is guessed from the extension, e.g. photo.JPG gives
        // image/jpeg. Unknown extensions become application/octet-stream, which checkAttachment
        // rejects.
        val type = resolver.getType(uri) ?: when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
        // A null stream throws with a message instead of yielding an empty file.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取附件")
        SelectedAttachment(name, type, bytes)
    }

    fun removeAttachment(localId: String) {
        // Unknown ids are ignored.
        val item = state.value.pendingAttachments.firstOrNull { it.localId == localId } ?: return
        // Marked DELETING at once, so the entry shows that state while the server copy is deleted.
        updateAttachment(localId) { it.copy(status = AttachmentUploadStatus.DELETING) }
        work {
            try {
                // Only uploaded entries have a server copy to delete. The entry is removed in
                // finally even if the delete fails, and work then shows that failure as an error.
                item.remote?.let { api.deleteChatAttachment(it.id) }
            } finally {
                state.update { s -> s.copy(pendingAttachments = s.pendingAttachments.filterNot { it.localId == localId }) }
            }
        }
    }

    fun loadAttachmentPreview(id: String) {
        val s = state.value
        // Skips ids already cached or being fetched; a past failure is cleared so the preview is
        // tried again.
        if (id in s.attachmentPreviewBytes || id in s.attachmentPreviewLoading) return
        state.update { it.copy(attachmentPreviewLoading = it.attachmentPreviewLoading + id, attachmentPreviewFailures = it.attachmentPreviewFailures - id) }
        viewModelScope.launch {
            val bytes = try {
                api.chatAttachmentContent(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure becomes null and is recorded in the failure set, not in the shared
                // error.
                null
            }
            state.update {
                it.copy(
                    attachmentPreviewLoading = it.attachmentPreviewLoading - id,
                    attachmentPreviewBytes = if (bytes != null) it.attachmentPreviewBytes + (id to bytes) else it.attachmentPreviewBytes,
                    attachmentPreviewFailures = if (bytes == null) it.attachmentPreviewFailures + id else it.attachmentPreviewFailures,
                )
            }
        }
    }

    // History

    fun loadConversations() = work({ s, b -> s.copy(historyLoading = b) }) {
        val conversations = api.conversations()
        state.update { it.copy(conversations = conversations) }
    }

    fun openConversation(id: String) = work({ s, b -> s.copy(loading = b) }) {
        // Loads stored messages, the pending question and the run records, then rebuilds the chat
        // entries from them.
        val (stored, pending, runs) = OpenConversationLoader(this, id).load()
        val entries = mutableListOf<ChatEntry>()
        stored.forEachIndexed { index, message ->
            val last = entries.lastOrNull()?.takeIf { it.role == "assistant" && message.runId.isNotBlank() && it.runId == message.runId }
            when (message.role) {
                "tool" -> {
                    // Reads tool success from the metadata JSON; a missing key or unparsable
                    // metadata counts as success.
                    val success = runCatching { JSONObject(message.metadata).optBoolean("success", true) }.getOrDefault(true)
                    val step = ChatStep(
                        id = "${message.runId}:$index",
                        name = message.toolName,
                        arguments = message.toolCalls,
                        status = if (success) "done" else "error",
                        durationMs = message.durationMs,
                    )
                    // A tool message with no assistant entry of its run just before it starts a
                    // new empty one.
                    if (last != null) entries[entries.lastIndex] = last.withStep(step)
                    else entries += ChatEntry("assistant", "", runId = message.runId).withStep(step)
                }
                "assistant" -> if (last != null) entries[entries.lastIndex] = last.copy(content = last.content + message.content)
                    else entries += ChatEntry("assistant", message.content, runId = message.runId, attachments = message.attachments)
                else -> entries += ChatEntry(message.role, message.content, runId = message.runId, attachments = message.attachments)
            }
        }
        // Gives every run an assistant entry: the run's last assistant entry, or a new one
        // inserted after the run's last entry of any role, or one appended at the end when the run
        // has no entries.
        for (run in runs) {
            var index = entries.indexOfLast { it.role == "assistant" && it.runId == run.id }
            if (index < 0) {
                // indexOfLast returns -1 when nothing matches, and +1 turns that into 0, which is
                // then replaced by the list size. For example, a run whose user message is at
                // index 3 gets its entry at 4.
                index = entries.indexOfLast { it.runId == run.id } + 1
                if (index == 0) index = entries.size
                entries.add(index, ChatEntry("assistant", "", runId = run.id))
            }
            // A live run's entry is emptied, so the follower's replay from sequence 0 rebuilds its
            // content without doubling it. A finished run keeps its stored content and only takes
            // the status and plan.
            entries[index] = if (run.status in LIVE_RUN_STATUSES) ChatEntry("assistant", "", runId = run.id, runStatus = run.status, plan = run.plan)
            else entries[index].copy(runStatus = run.status, plan = run.plan)
        }
        // Clears the question before setting the loaded one, so it is taken fresh even if its ids
        // match the one shown, and its drafts reset.
        state.update {
            // Rebuilds the messages as the default messages followed by the rebuilt entries, and
            // leaves device chat and pending attachments behind.
            it.copy(conversationId = id, messages = LatentmintUiState().messages + entries, section = AppSection.CHAT, chatDeviceId = null, pendingAttachments = emptyList())
                .withPendingQuestion(null)
                .withPendingQuestion(pending)
        }
        // For each live run, the old follower and cursor are dropped first, so replay starts again
        // from 0 into the emptied entry.
        runs.filter { it.status in LIVE_RUN_STATUSES }.forEach { run ->
            followers.remove(run.id)?.cancel()
            lastSequence.remove(run.id)
            followRun(run.id)
        }
    }

    // Devices

    fun selectDevice(id: String?) {
        // Clears the previous device's details before loading, and a null id leaves them cleared.
        state.update {
            it.copy(selectedDeviceId = id, selectedDeviceCapabilities = emptyList(), deviceUserSessions = emptyList(), deviceDelegatedSessions = emptyList())
        }
        if (id == null) return
        // The three calls run one after another; if any fails, the lists stay empty and an error
        // is shown.
        work({ s, b -> s.copy(deviceDetailLoading = b) }) {
            val capabilities = api.capabilities(id)
            val user = api.deviceConversations(id, "USER")
            val delegated = api.deviceConversations(id, "DELEGATED")
            state.update { it.copy(selectedDeviceCapabilities = capabilities, deviceUserSessions = user, deviceDelegatedSessions = delegated) }
        }
    }

    fun setCapabilityEnabled(capability: DeviceCapability, enabled: Boolean) {
        val deviceId = state.value.selectedDeviceId ?: return
        work {
            // Changes the local list only after the server accepts, so a failed call keeps the old
            // toggle.
            api.setCapabilityEnabled(deviceId, capability.id, enabled)
            state.update { s ->
                s.copy(selectedDeviceCapabilities = s.selectedDeviceCapabilities.map { if (it.id == capability.id) it.copy(enabled = enabled) else it })
            }
        }
    }

    fun uploadPlugin(uri: Uri) {
        val deviceId = state.value.selectedDeviceId ?: return
        work({ s, b -> s.copy(pluginUploading = b) }) {
            state.update { it.copy(error = "") }
            val (name, bytes) = readPluginFile(uri)
            api.uploadPlugin(deviceId, name, bytes)
            // After the upload, the capability list is fetched again from the server.
            val capabilities = api.capabilities(deviceId)
            state.update { it.copy(selectedDeviceCapabilities = capabilities) }
        }
    }

    /** Talks to one device from the chat section; null goes back to the personal agent. */
    fun chatWithDevice(id: String?) = state.update {
        // Switching target always starts a fresh conversation, so messages for different devices
        // don't mix.
        it.freshConversation().copy(chatDeviceId = id, section = AppSection.CHAT)
    }

    // Model settings and updates

    fun editSettings(settings: ModelSettings) = state.update { it.copy(settings = settings) }

    fun saveSettings() = work({ s, b -> s.copy(loading = b) }) {
        api.saveSettings(state.value.settings)
        // Clears the API key from the state after saving, then reloads settings and the rest from
        // the gateway.
        state.update { it.copy(settings = it.settings.copy(apiKey = ""), authNotice = "设置已保存") }
        reload()
    }

    fun discoverModels() {
        // Settings are read before launching, so edits made while models load don't affect this
        // call.
        val settings = state.value.settings
        work({ s, b -> s.copy(modelsLoading = b) }) {
            state.update { it.copy(error = "") }
            val models = api.discoverModels(settings.baseUrl, settings.apiKey, settings.model)
            state.update { it.copy(availableModels = models) }
        }
    }

    fun checkUpdate() = work({ s, b -> s.copy(updateChecking = b) }) {
        // Sends the app's version name; the result replaces update, including the checkedAtMs that
        // reload compares.
        val update = api.checkUpdate(BuildConfig.VERSION_NAME)
        state.update { it.copy(update = update) }
    }
}
