/*
 * History and device tests reopen stored conversations and follow a delegated run that is still
 * going when reopened. They also work through a device's page: switching a capability off,
 * uploading a plugin, and chatting with the device, then finding that chat in the device's session
 * list.
 */
package top.zalviza.latentmint

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryDevicesTest : AppTestBase() {
    @Test
    fun reopenedConversationShowsBothTurnsWithStepsAndThePlanState() {
        launch()
        sendFromScreen("hello history")
        model.setReviewPlan(true)
        sendFromScreen("备份数据。清理缓存")
        model.newConversation()
        click("历史")
        awaitText("hello history")
        click("hello history")
        await { state.section == AppSection.CHAT && state.messages.size == 5 }
        // drop(1) skips the first entry; the other four entries are the two turns.
        val (question, reply, planned, plan) = state.messages.drop(1)
        assertEquals("hello history", question.content)
        // The step is rebuilt from the tool_call message that the gateway stored.
        assertEquals(listOf("latentmint_count_words"), reply.allSteps.map { it.name })
        assertEquals("SUCCEEDED", reply.runStatus)
        assertEquals("备份数据。清理缓存", planned.content)
        assertTrue(plan.awaitingPlanReview)
        awaitText("计划 v1 · PENDING_REVIEW")
        sendFromScreen("继续")
        assertEquals(7, state.messages.size)
    }

    @Test
    fun runStillGoingIsReplayedUntilItEnds() {
        // 1.5 s keeps the delegated task sleeping while the conversation is reopened, so the run
        // is first seen in WAITING_TASKS.
        gateway.deviceTaskMs = 1500
        launch()
        sendFromScreen("交给 Workstation 打包日志")
        val conversation = state.conversationId
        model.newConversation()
        model.openConversation(conversation)
        await { state.conversationId == conversation && state.messages.last().runStatus == "WAITING_TASKS" }
        await { state.messages.last().runStatus == "SUCCEEDED" }
        assertEquals("Workstation 已完成委派任务：交给 Workstation 打包日志", state.messages.last().content)
        assertEquals(1, state.messages.last().allSteps.size)
    }

    @Test
    fun deviceDetailCapabilitySwitchPluginUploadAndDeviceChat() {
        launch()
        click("设备")
        click("Workstation")
        awaitText("运行命令")
        // The first switch is expected to belong to shell.run, the device's first capability.
        compose.onAllNodes(isToggleable())[0].performClick()
        await { !state.selectedDeviceCapabilities[0].enabled }
        // Reselecting reloads the capabilities from the gateway, which shows the switch was stored
        // there.
        model.selectDevice("dev-1")
        await { state.selectedDeviceCapabilities.isNotEmpty() }
        assertFalse(state.selectedDeviceCapabilities[0].enabled)
        // The gateway would also reject these bytes, but with different wording; the awaited
        // message comes from the app.
        model.uploadPlugin(pickedFile("notes.txt", "hi".toByteArray()))
        awaitText("请选择 .jar 插件")
        // The body passes the gateway's leading-bytes check, so it becomes capability
        // plugin.backup-tool with source type PLUGIN.
        model.uploadPlugin(pickedFile("backup-tool.jar", byteArrayOf(0x50, 0x4B, 3, 4, 0, 0)))
        awaitText("backup-tool")
        assertEquals("PLUGIN", state.selectedDeviceCapabilities.last().sourceType)
        click("与此设备对话")
        awaitText("正在与设备 Workstation 对话")
        sendFromScreen("查看磁盘")
        assertEquals("Workstation 已完成：查看磁盘", state.messages.last().content)
        assertEquals("done", state.messages.last().allSteps.single().status)
        click("设备")
        model.selectDevice("dev-1")
        // The device chat was created with origin USER, which is what the device's user-session
        // list filters on.
        await { state.deviceUserSessions.size == 1 }
        assertEquals(1, compose.onAllNodesWithText("查看磁盘").fetchSemanticsNodes().size)
    }
}
