/*
 * Settings tests list models only once an API key is typed, and save a model whose key comes back
 * only masked. They show the sign-in session list in cloud mode and check for updates at start, on
 * demand and while the gateway fails.
 */
package top.zalviza.latentmint

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestBase() {
    @Test
    fun modelsAreListedOnlyWithAKeyAndSavedSettingsComeBackMasked() {
        launch()
        click("设置")
        click("列出模型")
        // No key is stored yet, so the gateway answers ok=false with this message.
        awaitText("需要 API Key")
        type("API Key", "sk-secret-42")
        click("列出模型")
        awaitText("mint-image")
        click("mint-image")
        click("保存设置")
        await { state.settings.apiKeyMasked.isNotBlank() && !state.loading }
        assertEquals("mint-image", state.settings.model)
        assertEquals("", state.settings.apiKey)
        // The gateway masks a key as its first three characters, four stars and its last two.
        awaitText("当前：sk-****42")
    }

    @Test
    fun signInSessionsAreListed() {
        launch(cloud = true)
        click("设置")
        awaitText("latentmint-android · ")
    }

    @Test
    fun updateIsCheckedAtStartAndOnDemandAndItsFailureShows() {
        launch()
        await { state.update.checkedAtMs > 0 }
        val checkedAt = state.update.checkedAtMs
        model.refresh()
        await { !state.loading }
        // refresh must not repeat the update check, so the timestamp stays the same.
        assertEquals(checkedAt, state.update.checkedAtMs)
        click("设置")
        awaitText("新版本 1.0.0")
        awaitText("必须更新")
        click("下载")
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${gateway.baseUrl}/downloads/latentmint-1.0.0.apk", intent.dataString)
        gateway.updatesFail = true
        click("检查更新")
        // updatesFail makes the gateway answer 503, which is shown with its status code.
        awaitText("检查更新失败：HTTP 503")
    }
}
