/*
 * Attachment tests feed files through pickedFile into AppViewModel.addAttachment and check the
 * pending list and the metadata the gateway reads from the bytes. One test removes an upload
 * before sending and then waits for the preview. The other checks the five-file cap, the size
 * limit and a file kind that the chosen model refuses.
 */
package top.zalviza.latentmint

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import top.zalviza.latentmint.data.ModelSettings

/**
 * A blank RGB image of the given size, encoded as PNG, so the upload should report that width.
 */
fun png(width: Int, height: Int): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

/**
 * Holds one /Type /Page object besides /Pages, which the gateway's page count turns into 1.
 */
val pdf = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R] >>\n2 0 obj << /Type /Page >>\n%%EOF".toByteArray()

class AttachmentTest : AppTestBase() {
    @Test
    fun uploadRemoveSendAndPreview() {
        launch()
        model.addAttachment(pickedFile("photo.png", png(4, 3)))
        model.addAttachment(pickedFile("notes.pdf", pdf))
        await { state.pendingAttachments.size == 2 && state.pendingAttachments.all { it.ready } }
        assertEquals(listOf(100, 100), state.pendingAttachments.map { it.progress })
        assertEquals(4, state.pendingAttachments[0].remote?.width)
        assertEquals(1, state.pendingAttachments[1].remote?.pageCount)
        awaitText("notes.pdf")
        // Index 1 is expected to be notes.pdf, which leaves photo.png as the only pending file.
        compose.onAllNodesWithText("移除")[1].performClick()
        await { state.pendingAttachments.size == 1 }
        sendFromScreen("看看这张图")
        // The gateway appends the names of the run's attached files to its reply.
        assertTrue(state.messages.last().content.contains("附件：photo.png"))
        assertEquals(listOf("photo.png"), state.messages[state.messages.size - 2].attachments.map { it.filename })
        await { state.attachmentPreviewBytes.isNotEmpty() }
        await { compose.onAllNodesWithContentDescription("图片预览 photo.png").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sixthFileTooLargeFileAndKindTheModelRefusesAreNotAdded() {
        launch()
        repeat(5) { model.addAttachment(pickedFile("p$it.png", png(1, 1))) }
        model.addAttachment(pickedFile("p5.png", png(1, 1)))
        awaitText("每条消息最多 5 个附件")
        await { state.pendingAttachments.size == 5 && state.pendingAttachments.all { it.ready } }
        state.pendingAttachments.forEach { model.removeAttachment(it.localId) }
        await { state.pendingAttachments.isEmpty() }
        // copyOf pads with zeros to one byte over 10 MB; the gateway sets no size limit, so this
        // refusal comes from the app.
        model.addAttachment(pickedFile("big.png", png(1, 1).copyOf(10 * 1024 * 1024 + 1)))
        awaitText("big.png 超过 10MB 上限")
        // In the gateway's model table mint-image accepts images but not PDFs, so the PDF below is
        // turned down.
        model.editSettings(ModelSettings(baseUrl = "https://models.invalid/v1", model = "mint-image"))
        model.saveSettings()
        await { !state.loading && state.settings.model == "mint-image" }
        model.addAttachment(pickedFile("doc.pdf", pdf))
        awaitText("当前模型不支持此类附件")
        assertTrue(state.pendingAttachments.isEmpty())
    }
}
