/*
 * Sign-in screen with a cloud tab and a self-hosted tab. The tab shown is local state seeded from
 * state.gatewayMode; picking cloud while in self-hosted mode calls useCloud, while picking
 * self-hosted only changes the view until useSelfHosted is called with an address. The cloud tab
 * offers password login, browser sign-in through the caller's onStartOAuth, and email-code
 * registration; the self-hosted tab sets the gateway address and signs in with a username. Field
 * values live in remember blocks and reach the view model only as call arguments.
 */
package top.zalviza.latentmint

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import top.zalviza.latentmint.data.GatewayMode

@Composable
internal fun SignInScreen(viewModel: AppViewModel, state: LatentmintUiState, onStartOAuth: () -> Unit) {
    val selfMode = state.gatewayMode == GatewayMode.SELF_HOSTED
    // Keyed by gatewayMode, so the local tab choice resets to match whenever the stored mode
    // changes.
    var selfHosted by remember(state.gatewayMode) { mutableStateOf(selfMode) }
    var email by remember { mutableStateOf("") }
    // One password value backs both tabs and registration, so text typed on one tab is still there
    // on the other.
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Prefilled with the current gateway URL only in self-hosted mode, and reset whenever the mode
    // or URL changes.
    var address by remember(state.gatewayMode, state.gatewayBaseUrl) { mutableStateOf(if (selfMode) state.gatewayBaseUrl else "") }
    var user by remember { mutableStateOf("") }
    val field = Modifier.fillMaxWidth()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.ic_latentmint), contentDescription = "Latentmint", Modifier.size(72.dp))
            Text("Latentmint", style = MaterialTheme.typography.headlineMedium)
            // Reuses the app's status banner for errors and loading.
            StatusBanner(viewModel, state)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching to cloud calls useCloud only when the stored mode is self-hosted;
                // otherwise it just flips the local tab.
                FilterChip(!selfHosted, onClick = {
                    selfHosted = false
                    if (selfMode) viewModel.useCloud()
                }, label = { Text("云端") })
                FilterChip(selfHosted, onClick = { selfHosted = true }, label = { Text("自部署") })
            }
            if (!selfHosted) {
                OutlinedTextField(email, { email = it }, field, label = { Text("邮箱") }, singleLine = true)
                OutlinedTextField(password, { password = it }, field, label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Button({ viewModel.loginWithPassword(email, password) }, field) { Text("登录") }
                OutlinedButton(onStartOAuth, field) { Text("浏览器登录") }
                LmHeading("注册新账号")
                Button({ viewModel.requestRegistrationCode(email) }, field) { Text("获取验证码") }
                // The code and nickname fields appear only once state.pendingVerificationId is not
                // blank; register reuses the email and password typed above.
                if (state.pendingVerificationId.isNotBlank()) {
                    OutlinedTextField(code, { code = it }, field, label = { Text("验证码") }, singleLine = true)
                    OutlinedTextField(name, { name = it }, field, label = { Text("昵称") }, singleLine = true)
                    Button({ viewModel.register(email, password, name, code) }, field) { Text("注册") }
                }
            } else {
                if (selfMode) Text("当前网关：${state.gatewayBaseUrl}")
                OutlinedTextField(address, { address = it }, field, label = { Text("网关地址") }, singleLine = true)
                Button({ viewModel.useSelfHosted(address) }, field) { Text("使用此网关") }
                OutlinedTextField(user, { user = it }, field, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(password, { password = it }, field, label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Button({ viewModel.signInToSelfHostedGateway(user, password) }, field) { Text("登录网关") }
            }
            // The progress indicator does not disable any button.
            if (state.authBusy) {
                LinearProgressIndicator(field)
                Text("请稍候…")
            }
            if (state.authNotice.isNotBlank()) Text(state.authNotice)
        }
    }
}
