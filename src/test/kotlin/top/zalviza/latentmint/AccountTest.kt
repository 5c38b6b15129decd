/*
 * Runs the account flows end to end through the composed UI and the view model against the gateway
 * from AppTestBase, checking what the screen shows, what state holds and what the store keeps.
 * Each test launches signed in or out, in cloud or self-hosted mode, then waits on text or state
 * before asserting.
 */
package top.zalviza.latentmint

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import top.zalviza.latentmint.data.GatewayMode
import top.zalviza.latentmint.stubs.StandInGateway

class AccountTest : AppTestBase() {
    @Test
    fun startLoadsEverythingAndBottomBarSwitchesSections() {
        launch()
        assertEquals(listOf("Workstation", "Tablet"), state.devices.map { it.name })
        assertEquals("mint-vision", state.settings.model)
        assertTrue(state.sessions.isNotEmpty())
        awaitText("已准备好通过你的个人 Gateway 对话")
        click("设备")
        awaitText("Workstation")
        click("设置")
        awaitText(StandInGateway.DISPLAY_NAME)
        assertEquals(AppSection.SETTINGS, state.section)
    }

    @Test
    fun cloudPasswordSignInShowsTheServersMessageOnAWrongPassword() {
        launch(signedIn = false, cloud = true)
        type("邮箱", StandInGateway.EMAIL)
        type("密码", "wrong-password")
        click("登录")
        awaitText("邮箱或密码错误")
        assertNull(state.session)
        // After the UI shows the failure, the correct password through the model must sign in and
        // load devices.
        model.loginWithPassword(StandInGateway.EMAIL, StandInGateway.PASSWORD)
        await { state.devices.isNotEmpty() }
        assertEquals(StandInGateway.DISPLAY_NAME, state.session?.displayName)
    }

    @Test
    fun browserSignInCompletesThroughTheCallbackAndRefusesAWrongState() {
        launch(signedIn = false, cloud = true)
        click("浏览器登录")
        await { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val authorize = shadowOf(controller.get()).nextStartedActivity.data.toString()
        assertTrue(authorize.startsWith("${gateway.baseUrl}/native/authorize?client_id=latentmint-android"))
        // Requesting the authorize URL with redirects off exposes the Location header, the
        // callback the browser would be sent to.
        val redirect = (URI(authorize).toURL().openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")
        // Replacing the state parameter must make the callback fail with a mismatch message; the
        // untouched redirect must then still complete sign-in.
        val tampered = redirect.replace(Regex("state=[^&]+"), "state=forged")
        // newIntent delivers the URL to the running activity as a browser callback would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(tampered)))
        awaitText("Authorization state does not match")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        await { state.devices.isNotEmpty() }
        assertEquals(StandInGateway.EMAIL, state.session?.email)
    }

    @Test
    fun registerWithAnEmailCode() {
        launch(signedIn = false, cloud = true)
        type("邮箱", "lin@example.com")
        click("获取验证码")
        awaitText("验证码已发送到 lin@example.com")
        // The code comes from the gateway's record for that address; the !! fails the test if none
        // was issued.
        type("验证码", gateway.codeFor("lin@example.com")!!)
        type("昵称", "Lin")
        type("密码", "lin-password")
        click("注册")
        awaitText("账号已创建")
        model.loginWithPassword("lin@example.com", "lin-password")
        await { state.session?.displayName == "Lin" }
    }

    @Test
    fun selfHostedAddressIsValidatedAndCloudCanBeChosenAgain() {
        launch(signedIn = false, cloud = true)
        click("自部署")
        type("网关地址", "ftp://nowhere")
        click("使用此网关")
        awaitText("网关地址必须以 http:// 或 https:// 开头")
        // A trailing slash goes in, and the stored base URL must come out without it.
        model.useSelfHosted(gateway.baseUrl + "/")
        await { state.gatewayMode == GatewayMode.SELF_HOSTED }
        assertEquals(gateway.baseUrl, state.gatewayBaseUrl)
        type("用户名", StandInGateway.USERNAME)
        type("密码", StandInGateway.PASSWORD)
        click("登录网关")
        await { state.devices.isNotEmpty() }
        model.useCloud()
        await { state.gatewayMode == GatewayMode.CLOUD }
        assertNull("the self-hosted token is not kept for the cloud", state.session)
        awaitText("浏览器登录")
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndSignOutRevokes() {
        // A one-second lifetime makes the access token expire by the time refresh runs.
        gateway.accessTtlSeconds = 1
        launch(cloud = true)
        val before = gateway.refreshCount.get()
        model.refresh()
        // Waits for the refresh count to rise and loading to end; the blank error then shows the
        // refresh succeeded.
        await { gateway.refreshCount.get() > before && !state.loading }
        assertEquals("", state.error)
        // Read before sign-out, since clearSession removes it from the store.
        val refreshToken = store.session()!!.refreshToken
        click("设置")
        click("退出登录")
        await { state.session == null }
        assertNull(store.session())
        // Posting the old refresh token straight to the refresh endpoint must now return 401.
        val revoked = (URI("${gateway.baseUrl}/api/native/refresh").toURL().openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"clientId":"latentmint-android","refreshToken":"$refreshToken"}""".toByteArray()) }
            responseCode
        }
        assertEquals(401, revoked)
    }
}
