package top.zalviza.latentmint

import top.zalviza.latentmint.data.ChatInputCapabilities
import top.zalviza.latentmint.data.DeviceTaskRef
import top.zalviza.latentmint.data.FeatureAvailability
import top.zalviza.latentmint.data.PendingQuestion
import top.zalviza.latentmint.data.QuestionItem
import top.zalviza.latentmint.data.ReasoningPreset
import top.zalviza.latentmint.data.StreamEvent

private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
private const val MAX_PDF_BYTES = 25 * 1024 * 1024
private const val MAX_ATTACHMENTS_PER_MESSAGE = 5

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
 * Questions without options start in free-text mode.
 */
fun initialQuestionDrafts(questions: List<QuestionItem>): List<QuestionAnswerDraft> =
    questions.map { question -> QuestionAnswerDraft(textAnswer = question.options.isEmpty()) }

fun combinedQuestionAnswer(pending: PendingQuestion, drafts: List<QuestionAnswerDraft>): String? {
    // Answers only when every question has a non-blank draft. One question sends the bare answer;
    // several become numbered blocks, e.g. "1. q\n答：a".
    if (pending.questions.isEmpty() || drafts.size != pending.questions.size) return null
    val answers = drafts.map { it.answerText }
    if (answers.any { it.isBlank() }) return null
    if (pending.questions.size == 1) return answers.first()
    return pending.questions.mapIndexed { index, question ->
        "${index + 1}. ${question.question}\n答：${answers[index]}"
    }.joinToString("\n")
}

fun formatRunDuration(ms: Long?): String {
    if (ms == null || ms <= 0) return ""
    // Sub-second runs show "1 秒", not zero. At an hour or more, seconds drop: 3,725,000 ms → "1 小时
    // 2 分".
    val totalSeconds = (ms / 1000).coerceAtLeast(1)
    if (totalSeconds < 60) return "$totalSeconds 秒"
    val minutes = totalSeconds / 60
    if (minutes < 60) return "$minutes 分 ${totalSeconds % 60} 秒"
    return "${minutes / 60} 小时 ${minutes % 60} 分"
}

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

fun stepsGroupSummary(item: ChatTimelineItem): String {
    // Running steps take precedence; the error mark shows only after all have stopped.
    val runningCount = item.steps.count { it.status == "running" }
    if (runningCount > 0) return "正在调用 $runningCount 项能力"
    val hasError = item.steps.any { it.status == "error" }
    val first = item.steps.take(2).joinToString("、") { operationName(it.name) }
    val more = if (item.steps.size > 2) " 等 ${item.steps.size} 项" else ""
    return "${if (hasError) "⚠ " else ""}执行了 $first$more"
}

/**
 * Runs of "_" or "-" become one space, so "latentmint_read-file__x" shows as "read file x".
 */
private fun operationName(value: String): String =
    value.removePrefix("latentmint_")
        .replace(Regex("[_-]+"), " ")
        .trim()
        .ifBlank { "远程能力" }

private fun runningOperationStatus(name: String): String =
    "正在执行 ${operationName(name)}…"

internal fun deviceStepId(event: StreamEvent): String {
    // Started, progress and done events for one run and capability yield the same id.
    val runId = event.deviceTask?.deviceRunId?.takeIf { it.isNotBlank() } ?: "device"
    val capability = event.name.ifBlank { "设备能力" }
    return "$runId:$capability"
}

internal fun deviceNote(event: StreamEvent): String {
    val deviceName = event.deviceTask?.deviceName?.takeIf { it.isNotBlank() } ?: "设备"
    return when (event.type) {
        "device_task_started" -> "已委派给 $deviceName：${event.content.trim()}"
        "device_task_done" -> "$deviceName 的任务${RUN_STATUS_TEXT[event.status] ?: "已结束"}"
        "device_progress" -> if (event.content.isBlank()) "" else "$deviceName：${event.content.trim()}"
        else -> ""
    }
}

internal fun runningTraceStatus(steps: List<ChatStep>): String {
    val running = steps.filter { it.status == "running" }
    // With no running step, the empty name falls back to "远程能力".
    if (running.size <= 1) return runningOperationStatus(running.firstOrNull()?.name ?: "")
    val names = running.take(2).joinToString("、") { operationName(it.name) }
    val more = if (running.size > 2) " 等 ${running.size} 项" else ""
    return "正在并行执行 $names$more…"
}

internal fun completedOperationStatus(name: String, success: Boolean): String =
    if (success) "${operationName(name)} 已完成，正在等待模型整理结果…"
    else "${operationName(name)} 未完成，正在决定下一步…"

/**
 * AUTO is always accepted. Other presets need reasoning SUPPORTED and the preset listed.
 */
internal fun ChatInputCapabilities.accepts(preset: ReasoningPreset): Boolean =
    preset == ReasoningPreset.AUTO ||
        (reasoning == FeatureAvailability.SUPPORTED && preset in reasoningPresets)

fun LatentmintUiState.withPendingQuestion(pending: PendingQuestion?): LatentmintUiState {
    if (pending == null) {
        return copy(pendingQuestion = null, activeQuestionIndex = 0, questionDrafts = emptyList())
    }
    // Keeps state untouched when the same run and question arrive again, so typed drafts and the
    // active index survive; any other question resets both.
    if (pendingQuestion?.runId == pending.runId && pendingQuestion.questionId == pending.questionId) return this
    return copy(
        pendingQuestion = pending,
        activeQuestionIndex = 0,
        questionDrafts = initialQuestionDrafts(pending.questions),
    )
}
