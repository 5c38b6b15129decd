/*
 * Chat tests send messages from the screen and follow each run to its end, checking state and UI
 * against the gateway's reply rules. A plain message gets a word-count tool step, and naming a
 * device delegates a task. Question marks pause the run for answers, and plan mode waits for
 * review before running.
 */
package top.zalviza.latentmint

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import top.zalviza.latentmint.data.ModelSettings
import top.zalviza.latentmint.data.ReasoningPreset

class ChatTest : AppTestBase() {
    @Test
    fun replyStreamsWithAGroupedToolStepAndANewConversationStartsFresh() {
        launch()
        sendFromScreen("hello there mint")
        val reply = state.messages.last()
        assertEquals("SUCCEEDED", reply.runStatus)
        // Three whitespace-separated words, counted by the gateway's latentmint_count_words step.
        assertTrue(reply.content.startsWith("收到：hello there mint。共 3 个词。"))
        assertEquals(listOf("done"), reply.allSteps.map { it.status })
        awaitText("已完成 · 用时 1 秒 · 1 个步骤")
        // The group headline is expected to drop the latentmint_ prefix and show underscores as
        // spaces; opening it reveals the full tool name.
        click("执行了 count words")
        awaitText("latentmint_count_words · 完成")
        val first = state.conversationId
        click("新对话")
        assertNotEquals(first, state.conversationId)
        assertEquals(1, state.messages.size)
    }

    @Test
    fun delegatedDeviceTaskShowsItsStepAndNotesAndIsFollowedToTheEnd() {
        gateway.deviceTaskMs = 300
        launch()
        // The text names Workstation, which the gateway matches case-insensitively to dev-1 and
        // delegates to.
        sendFromScreen("请 Workstation 整理下载目录")
        await { state.messages.last().runStatus == "SUCCEEDED" }
        val entry = state.messages.last()
        assertEquals(listOf("Workstation"), entry.allSteps.map { it.device })
        assertEquals("done", entry.allSteps.single().status)
        awaitText("已委派给 Workstation：请 Workstation 整理下载目录")
        awaitText("Workstation 的任务已完成")
        awaitText("Workstation 已完成委派任务")
    }

    @Test
    fun offeredPresetIsSentOnlyWhileTheModelAcceptsIt() {
        launch()
        // mint-vision, the gateway's starting model, offers low, medium and high, which are
        // expected after AUTO as FAST, BALANCED and DEEP.
        assertEquals(listOf("AUTO", "FAST", "BALANCED", "DEEP"), state.chatInputCapabilities.reasoningPresets.map { it.name })
        click("深入")
        assertEquals(ReasoningPreset.DEEP, state.reasoningPreset)
        // MAX is not offered, so the request is expected to leave DEEP in place.
        model.setReasoningPreset(ReasoningPreset.MAX)
        assertEquals(ReasoningPreset.DEEP, state.reasoningPreset)
        sendFromScreen("one")
        assertTrue(state.messages.last().content.contains("推理强度：deep"))
        // mint-text has no reasoning levels, so the presets empty out and none is sent with the
        // next message.
        model.editSettings(ModelSettings(baseUrl = "https://models.invalid/v1", model = "mint-text"))
        model.saveSettings()
        await { state.chatInputCapabilities.reasoningPresets.isEmpty() && !state.loading }
        sendFromScreen("two")
        assertFalse(state.messages.last().content.contains("推理强度"))
    }

    @Test
    fun planIsRevisedWithACommentThenApprovedAndRuns() {
        launch()
        model.setReviewPlan(true)
        // The gateway splits plan text at sentence marks, so this message gives two steps.
        sendFromScreen("整理文档。发布版本")
        awaitText("计划 v1 · PENDING_REVIEW")
        assertTrue(state.messages.last().awaitingPlanReview)
        // The first click only asks for a comment; the second click sends the revision with it,
        // and the gateway raises the plan version.
        click("请求修改")
        awaitText("请写下需要修改的地方")
        type("修改意见", "先备份")
        click("请求修改")
        awaitText("计划 v2 · PENDING_REVIEW")
        awaitText("反馈：先备份")
        click("批准计划")
        await { state.messages.last().runStatus == "SUCCEEDED" && state.planDecisionRunId == null }
        assertEquals("", state.error)
        awaitText("计划已执行：2 个步骤完成")
        assertEquals(2, state.messages.last().allSteps.size)
    }

    @Test
    fun questionsAreAnsweredByOptionAndOwnTextButNotWhileOneIsBlank() {
        launch()
        sendFromScreen("需要备份吗？要通知团队吗？")
        awaitText("问题 2")
        assertEquals("WAITING_USER", state.messages.last().runStatus)
        // Only question 1 gets an answer, so submitting is refused until question 2 has text.
        click("是")
        click("提交回答")
        awaitText("请先回答每个问题")
        click("问题 2")
        type("自己回答", "明天通知")
        click("提交回答")
        await { state.messages.last().runStatus == "SUCCEEDED" }
        assertEquals(null, state.pendingQuestion)
        assertEquals("已收到你的回答：1. 需要备份吗？\n答：是\n2. 要通知团队吗？\n答：明天通知", state.messages.last().content)
    }
}
