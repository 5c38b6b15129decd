/*
 * Plain JVM checks of the app's pure helpers, with nothing launched. They cover step-group
 * summaries, running and completed status lines, duration formatting and run headlines, and stream
 * events parsed from JSON. They also cover reasoning presets derived from model capabilities and
 * their merge, question drafts with the combined answer text, and endpoint address clean-up.
 */
package top.zalviza.latentmint

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import top.zalviza.latentmint.data.FeatureAvailability
import top.zalviza.latentmint.data.GatewayEndpoint
import top.zalviza.latentmint.data.PendingQuestion
import top.zalviza.latentmint.data.QuestionItem
import top.zalviza.latentmint.data.QuestionOption
import top.zalviza.latentmint.data.ReasoningPreset
import top.zalviza.latentmint.data.toChatInputCapabilities
import top.zalviza.latentmint.data.toStreamEvent

class RulesTest {
    /**
     * Builds a step that uses the same string as its id and its name.
     */
    private fun step(name: String, status: String) = ChatStep(name, name, status = status)

    @Test
    fun stepGroupsAndStatusLines() {
        // While a step runs, only running steps are counted: 1 of the 2.
        val running = ChatTimelineItem(steps = listOf(step("a", "error"), step("b", "running")))
        assertEquals("正在调用 1 项能力", stepsGroupSummary(running))
        val stopped = ChatTimelineItem(steps = listOf(step("read_file", "error"), step("b", "done"), step("c", "done")))
        // With nothing running, the error adds the warning mark, the first two names are shown
        // with underscores as spaces, and the total is 3.
        assertEquals("⚠ 执行了 read file、b 等 3 项", stepsGroupSummary(stopped))
        assertEquals("正在并行执行 a、b 等 3 项…", runningTraceStatus(listOf(step("a", "running"), step("b", "running"), step("c", "running"))))
        // An empty list falls back to the generic name 远程能力.
        assertEquals("正在执行 远程能力…", runningTraceStatus(emptyList()))
        // The latentmint_ prefix is dropped, and false gives the wording for an unfinished
        // operation.
        assertEquals("x 未完成，正在决定下一步…", completedOperationStatus("latentmint_x", false))
        // 200 ms is expected to round up to 1 秒 rather than 0.
        assertEquals("1 秒", formatRunDuration(200))
        // 3,725,000 ms is 1 h 2 min 5 s; once hours show, the seconds are dropped.
        assertEquals("1 小时 2 分", formatRunDuration(3_725_000))
        val entry = ChatEntry("assistant", "", runStatus = "WAITING_TASKS", runDurationMs = 61_000, timeline = listOf(stopped))
        // 61,000 ms gives 1 分 1 秒, and the 3 steps are counted from the timeline group.
        assertEquals("后台任务执行中 · 用时 1 分 1 秒 · 3 个步骤", runHeadline(entry))
        val started = JSONObject("""{"type":"device_task_started","name":"shell","deviceTask":{"deviceRunId":"r1","deviceName":"PC"}}""").toStreamEvent()
        val done = JSONObject("""{"type":"device_task_done","name":"shell","status":"FAILED","deviceTask":{"deviceRunId":"r1","deviceName":"PC"}}""").toStreamEvent()
        // Both events carry deviceRunId r1, so they must map to one step that the done event
        // updates.
        assertEquals(deviceStepId(started), deviceStepId(done))
        assertEquals("PC 的任务执行失败", deviceNote(done))
    }

    @Test
    fun reasoningPresetsFollowTheModelAndMergeKeepsWhatIsUnknown() {
        val settings = JSONObject("""{"modelCapabilities":{"input":{"IMAGE":"SUPPORTED","PDF":"UNSUPPORTED"},"reasoningLevels":["high","low"]}}""")
        val capabilities = settings.toChatInputCapabilities()
        // Levels high and low map to DEEP and FAST in the listed order, after a leading AUTO.
        assertEquals(listOf(ReasoningPreset.AUTO, ReasoningPreset.DEEP, ReasoningPreset.FAST), capabilities.reasoningPresets)
        assertTrue(capabilities.accepts(ReasoningPreset.DEEP))
        assertFalse(capabilities.accepts(ReasoningPreset.MAX))
        // The merged object names no model capabilities, so the presets survive while attachments
        // becomes SUPPORTED.
        val merged = capabilities.merge(JSONObject("""{"inputCapabilities":{"attachments":true}}""").toChatInputCapabilities())
        assertEquals(capabilities.reasoningPresets, merged.reasoningPresets)
        assertEquals(FeatureAvailability.SUPPORTED, merged.attachments)
        // An explicit empty level list does replace the presets, leaving AUTO as the only one
        // still accepted.
        val none = merged.merge(JSONObject("""{"modelCapabilities":{"reasoningLevels":[]}}""").toChatInputCapabilities())
        assertTrue(none.reasoningPresets.isEmpty())
        assertFalse(none.accepts(ReasoningPreset.FAST))
        assertTrue(none.accepts(ReasoningPreset.AUTO))
    }

    @Test
    fun questionAnswersAndDrafts() {
        val questions = listOf(QuestionItem("备份吗", listOf(QuestionOption("是"))), QuestionItem("何时"))
        val pending = PendingQuestion("run", "q1", "备份吗", emptyList(), true, questions)
        val drafts = initialQuestionDrafts(questions)
        // A question without options starts in custom-answer mode.
        assertEquals(listOf(false, true), drafts.map { it.useCustom })
        // Blank drafts give no combined answer.
        assertNull(combinedQuestionAnswer(pending, drafts))
        val answered = listOf(QuestionAnswerDraft(choice = "是"), QuestionAnswerDraft(custom = " 今晚 ", useCustom = true))
        // Custom text is trimmed, and each question is numbered with its answer on the next line.
        assertEquals("1. 备份吗\n答：是\n2. 何时\n答：今晚", combinedQuestionAnswer(pending, answered))
        val state = LatentmintUiState().withPendingQuestion(pending).copy(questionIndex = 1, questionAnswers = answered)
        // The same questionId returns the very same state, so the index and drafts survive a
        // repeated event.
        assertSame(state, state.withPendingQuestion(pending.copy(question = "again")))
        // A new questionId resets the index to 0.
        assertEquals(0, state.withPendingQuestion(pending.copy(questionId = "q2")).questionIndex)
    }

    @Test
    fun endpointAddressesLoseATrailingSlash() {
        // Both the surrounding spaces and the trailing slash are removed.
        val endpoint = GatewayEndpoint.selfHosted(" http://mint.local:8080/ ")
        assertEquals("http://mint.local:8080", endpoint.gatewayBase)
        assertEquals("https://gateway.example/gateway", GatewayEndpoint.cloud().gatewayBase)
    }
}
