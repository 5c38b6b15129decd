/*
 * Draws the chat tab from one LatentmintUiState snapshot and sends every user action to
 * AppViewModel instead of changing state itself. ChatScreen stacks a device banner, each message
 * through ChatEntryView, a card for a pending multi-question prompt, rows for attachments being
 * uploaded, the composer, reasoning preset chips and the plan-review switch. ChatEntryView draws
 * one message with its run headline, collapsible step groups, on-demand image previews and a plan
 * card. Only the composer text, each step group's open flag and the revision comment are held
 * locally with remember.
 */
package top.zalviza.latentmint

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.zalviza.latentmint.data.ChatAttachmentKind
import top.zalviza.latentmint.data.ReasoningPreset

/**
 * A composable getter, so it can only be read during composition, where it resolves the current
 * theme's bodySmall style on every read.
 */
private val small @Composable get() = MaterialTheme.typography.bodySmall

@Composable
internal fun ChatScreen(viewModel: AppViewModel, state: LatentmintUiState) {
    // remember keeps the draft across recompositions but not across activity recreation, and the
    // send button clears it.
    var text by remember { mutableStateOf("") }
    // A cancelled picker delivers a null Uri, which the let skips, so only a chosen document
    // reaches addAttachment.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::addAttachment) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.chatDeviceId?.let { id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("正在与设备 ${state.devices.firstOrNull { it.id == id }?.name ?: id} 对话", Modifier.weight(1f))
                TextButton({ viewModel.chatWithDevice(null) }) { Text("离开设备") }
            }
        }
        state.messages.forEach { ChatEntryView(viewModel, state, it) }
        state.pendingQuestion?.let { pending ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Clamps the selected tab into the question list: with 3 questions an index of
                    // 5 becomes 2; with none, the upper bound is raised from -1 to 0, so coerceIn
                    // gets a valid 0..0 range instead of throwing.
                    val active = state.questionIndex.coerceIn(0, (pending.questions.size - 1).coerceAtLeast(0))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        pending.questions.indices.forEach { i ->
                            FilterChip(i == active, { viewModel.selectQuestion(i) }, label = { Text("问题 ${i + 1}") })
                        }
                    }
                    // getOrNull leaves the body empty when there are no questions, but the submit
                    // button below is still shown.
                    pending.questions.getOrNull(active)?.let { q ->
                        val draft = state.questionAnswers.getOrNull(active) ?: QuestionAnswerDraft()
                        Text(q.question, fontWeight = FontWeight.Bold)
                        q.options.forEach { o ->
                            val selected = !draft.useCustom && draft.choice == o.label
                            // Clicking anywhere on the row picks the option and switches useCustom
                            // off, keeping any typed custom text in the draft.
                            Row(
                                Modifier.fillMaxWidth().selectable(selected) { viewModel.updateQuestionDraft(active, draft.copy(choice = o.label, useCustom = false)) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The radio has no click handler of its own; the selectable row
                                // handles the tap.
                                RadioButton(selected, null)
                                Column {
                                    Text(o.label)
                                    if (o.description.isNotBlank()) Text(o.description, style = small)
                                }
                            }
                        }
                        // Each keystroke marks the custom answer as the one in use, so whichever
                        // of option or text was touched last wins.
                        if (q.allowFreeform) OutlinedTextField(
                            draft.custom, { viewModel.updateQuestionDraft(active, draft.copy(custom = it, useCustom = true)) },
                            Modifier.fillMaxWidth(), label = { Text("自己回答") },
                        )
                    }
                    // submitAnswer receives no arguments, so the drafts reach the view model only
                    // through the updateQuestionDraft calls above.
                    Button(viewModel::submitAnswer) { Text("提交回答") }
                }
            }
        }
        state.pendingAttachments.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(a.filename, Modifier.weight(1f))
                Text("${a.progress}%")
                Text(
                    when (a.status) {
                        AttachmentUploadStatus.PREPARING -> "准备中"
                        AttachmentUploadStatus.UPLOADING -> "上传中"
                        AttachmentUploadStatus.READY -> "已就绪"
                        AttachmentUploadStatus.FAILED -> "失败：${a.error}"
                        AttachmentUploadStatus.DELETING -> "删除中"
                    },
                )
                TextButton({ viewModel.removeAttachment(a.localId) }) { Text("移除") }
            }
        }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("输入消息") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled while a reply is in progress; the field is cleared right after send is
            // called, whatever send then does with the text.
            Button({ viewModel.send(text); text = "" }, enabled = !state.sending) { Text("发送") }
            TextButton({ pick.launch(arrayOf("image/*", "application/pdf")) }) { Text("附件") }
            TextButton(viewModel::newConversation) { Text("新对话") }
        }
        val presets = state.chatInputCapabilities.reasoningPresets
        if (presets.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            presets.forEach { p ->
                val label = when (p) {
                    ReasoningPreset.AUTO -> "自动"
                    ReasoningPreset.FAST -> "快速"
                    ReasoningPreset.BALANCED -> "均衡"
                    ReasoningPreset.DEEP -> "深入"
                    ReasoningPreset.MAX -> "最强"
                }
                FilterChip(state.reasoningPreset == p, { viewModel.setReasoningPreset(p) }, label = { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(state.reviewPlan, viewModel::setReviewPlan)
            Text("先审阅计划", Modifier.padding(start = 8.dp))
        }
        if (state.sending) Text("正在回复…")
    }
}

/**
 * Renders one ChatEntry; the whole state is passed along for preview bytes, preview failures and
 * the plan decision in flight.
 */
@Composable
private fun ChatEntryView(viewModel: AppViewModel, state: LatentmintUiState, entry: ChatEntry) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            when (entry.role) { "user" -> "你"; "assistant" -> "助手"; else -> "系统" },
            style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary,
        )
        if (entry.content.isNotBlank()) Text(entry.content)
        // The run headline appears only for assistant entries tied to a run, with recorded steps,
        // or still streaming.
        if (entry.role == "assistant" && (entry.runId.isNotBlank() || entry.allSteps.isNotEmpty() || entry.streaming)) {
            Text(runHeadline(entry), style = small)
            if (entry.streaming && entry.activityStatus.isNotBlank()) Text(entry.activityStatus, style = small)
        }
        entry.timeline.forEach { item ->
            if (item.note.isNotBlank()) Text(item.note, style = small)
            if (item.steps.isNotEmpty()) {
                // Expansion is remembered by position within this entry's composition and starts
                // collapsed, so each step group opens independently.
                var open by remember { mutableStateOf(false) }
                Text(stepsGroupSummary(item), Modifier.clickable { open = !open }, color = MaterialTheme.colorScheme.secondary)
                if (open) item.steps.forEach { step ->
                    val status = when (step.status) { "running" -> "进行中"; "error" -> "失败"; else -> "完成" }
                    val duration = formatRunDuration(step.durationMs)
                    // A blank duration from formatRunDuration drops the trailing separator, so
                    // such a step reads just name and status.
                    Text("${step.name} · $status" + if (duration.isNotBlank()) " · $duration" else "", Modifier.padding(start = 12.dp))
                    if (step.arguments.isNotBlank()) Text(step.arguments, Modifier.padding(start = 12.dp), style = small)
                }
            }
        }
        entry.attachments.forEach { att ->
            if (att.kind == ChatAttachmentKind.IMAGE) {
                // Keyed by the attachment id, the preview request runs when the image first
                // appears and again only if the id changes or the entry re-enters composition.
                LaunchedEffect(att.id) { viewModel.loadAttachmentPreview(att.id) }
                val bytes = state.attachmentPreviewBytes[att.id]
                // Decoding is redone only when the byte array reference changes; decodeByteArray
                // returns null for bytes it cannot decode.
                val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                when {
                    bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription = "图片预览 ${att.filename}")
                    // Bytes that arrived but failed to decode count as a failure, like ids listed
                    // in attachmentPreviewFailures; otherwise the preview is still loading.
                    bytes != null || att.id in state.attachmentPreviewFailures -> Text("预览加载失败：${att.filename}")
                    else -> Text("正在加载预览…")
                }
            } else Text("📄 ${att.filename}")
        }
        entry.visiblePlan?.let { plan ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("计划 v${plan.version} · ${plan.status}", fontWeight = FontWeight.Bold)
                    Text(plan.summary)
                    Text("风险：${plan.risk}")
                    plan.steps.forEachIndexed { i, s -> Text("${i + 1}. ${s.title}") }
                    if (plan.feedback.isNotBlank()) Text("反馈：${plan.feedback}")
                    // Review controls appear only while the entry awaits a decision; approval
                    // passes no comment, only the revision request sends the typed text.
                    if (entry.awaitingPlanReview) {
                        // Keyed by run id, so the comment resets when the entry moves to another
                        // run.
                        var comment by remember(entry.runId) { mutableStateOf("") }
                        Button({ viewModel.decidePlan(entry, true) }) { Text("批准计划") }
                        OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("修改意见") })
                        OutlinedButton({ viewModel.decidePlan(entry, false, comment) }) { Text("请求修改") }
                    }
                    // The blank-run check keeps an entry with no run id from matching when
                    // planDecisionRunId is also blank.
                    if (entry.runId.isNotBlank() && state.planDecisionRunId == entry.runId) Text("正在提交…")
                }
            }
        }
    }
}
