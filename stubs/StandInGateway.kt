/**
 * Stand-in gateway for tests and the start command: not the real service (which signs users in and
 * commands devices), only an in-memory imitation on 127.0.0.1 that computes answers from what it is sent.
 */
package top.zalviza.latentmint.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStream
import java.net.*
import java.nio.ByteBuffer
import java.security.*
import java.time.Instant
import java.util.Base64
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInGateway : AutoCloseable {
    private class User(val email: String, val username: String, val password: String, val displayName: String)
    private class Sess(val id: String, val user: String, val clientId: String, val device: String, var access: String = "", var exp: Long = 0)
    private class Dev(val id: String, val name: String, val mode: String, val online: Boolean, vararg c: JSONObject) { val caps = CopyOnWriteArrayList(c.toList()) }
    private class Conv(val id: String, val title: String, val vis: String, val agentId: String?, val origin: String?) {
        var touched = 0; var updatedAt = ""
        val messages = CopyOnWriteArrayList<JSONObject>(); val runs = CopyOnWriteArrayList<Run>()
    }
    private class Run(val id: String, val conv: Conv, val text: String) {
        val t0 = System.currentTimeMillis(); val startedAt = iso(t0); val events = mutableListOf<JSONObject>()
        var status = "RUNNING"; var completedAt = ""; var o: OutputStream? = null; var steps = listOf<String>()
        var plan: JSONObject? = null; var question: JSONObject? = null
    }

    @Volatile var accessTtlSeconds: Long = 900
    @Volatile var deviceTaskMs: Long = 1500
    @Volatile var updatesFail: Boolean = false
    val refreshCount = AtomicInteger()
    val baseUrl: String get() = "http://127.0.0.1:" + (server?.address?.port ?: 0)

    private val rng = SecureRandom()
    private val secret = ByteArray(32).also(rng::nextBytes)
    private val pool = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
    private var server: HttpServer? = null
    private val users = cm<User>().apply { put(EMAIL, User(EMAIL, USERNAME, PASSWORD, DISPLAY_NAME)) }
    private val access = cm<Pair<String, Long>>()
    private val refreshes = cm<Sess>()
    private val signIns = CopyOnWriteArrayList<Sess>()
    private val grants = cm<List<String>>()
    private val bots = cm<String>()
    private val codes = cm<Pair<String, String>>()
    private val lastCodes = cm<String>()
    private val convs = cm<Conv>()
    private val runs = cm<Run>()
    private val atts = cm<Pair<JSONObject, ByteArray>>()
    private val ticks = AtomicInteger()
    private val calls = AtomicInteger()
    private var set = listOf("https://models.invalid/v1", "mint-vision", "", "REMOTE_API")
    private val models = linkedMapOf(
        "mint-vision" to listOf("SUPPORTED", "SUPPORTED", "low", "medium", "high"),
        "mint-image" to listOf("SUPPORTED", "UNSUPPORTED", "low", "high"),
        "mint-text" to listOf("UNSUPPORTED", "UNSUPPORTED"))
    private val devices = listOf(
        Dev("dev-1", "Workstation", "FULL", true, cap("shell.run", "运行命令"), cap("files.read", "读取文件")),
        Dev("dev-2", "Tablet", "LIGHT", false, cap("camera.snap", "拍照"))).associateBy { it.id }

    fun start(): StandInGateway {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                try {
                    route(ex)?.let { send(ex, 200, it.toString().toByteArray()) }
                } catch (e: Throwable) {
                    runCatching { send(ex, (e as? E)?.code ?: 400, jo("message" to (e.message ?: "$e")).toString().toByteArray()) }
                } finally { ex.close() }
            }
            executor = pool
            this.start()
        }
        return this
    }

    fun codeFor(email: String): String? = lastCodes[email.trim().lowercase()]

    override fun close() { server?.stop(0); pool.shutdownNow() }

    private fun route(ex: HttpExchange): Any? {
        val p = ex.requestURI.rawPath.let { if (it.startsWith("/gateway/")) it.substring(8) else it }
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val raw = ex.requestBody.readBytes()
        val b by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        val me = if (Regex("/api/(auth/.*|native/(?!sessions$).*|updates/check)|/native/authorize").matches(p)) "" else bearer(ex)
        val segs = listOf(ex.requestMethod) + p.removePrefix("/api").trim('/').split('/')
        val w = mutableListOf<String>()
        fun on(pat: String): Boolean {
            val ps = pat.split(' ', '/')
            w.clear()
            return ps.size == segs.size && ps.indices.all { ps[it] == segs[it] || ps[it] == "*" && w.add(dec(segs[it])) }
        }
        return when {
            on("POST native/password") -> {
                if (b.s("clientId") != CLIENT) no(400, "未知客户端")
                val u = users[b.s("email").lowercase()]?.takeIf { it.password == b.s("password") } ?: no(401, "邮箱或密码错误")
                issue(u, b.s("deviceName"))
            }
            on("GET native/authorize") -> {
                val st = q["state"] ?: ""; val ch = q["code_challenge"] ?: ""
                if (q["client_id"] != CLIENT || q["redirect_uri"] != REDIRECT || ch.isBlank() || st.isBlank()) no(400, "授权请求无效")
                val code = rnd()
                grants[code] = listOf(ch, q["device_name"] ?: "", EMAIL)
                ex.responseHeaders.set("Location", "$REDIRECT?code=${enc(code)}&state=${enc(st)}")
                ex.sendResponseHeaders(302, -1); null
            }
            on("POST native/token") -> {
                val g = grants.remove(b.s("code")) ?: no(400, "授权码无效")
                if (b.s("redirectUri") != REDIRECT) no(400, "回调地址不匹配")
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(sha(b.s("codeVerifier"))) != g[0]) no(400, "PKCE 校验失败")
                issue(users.getValue(g[2]), g[1])
            }
            on("POST native/refresh") -> rotate(refreshes.remove(b.s("refreshToken")) ?: no(401, "刷新令牌无效")).also { refreshCount.incrementAndGet() }
            on("POST native/logout") -> { refreshes.remove(b.s("refreshToken"))?.let { access.remove(it.access) }; jo("ok" to true) }
            on("GET native/sessions") -> JSONArray(signIns.filter { it.user == me }.reversed()
                .map { jo("id" to it.id, "clientId" to it.clientId, "deviceName" to it.device, "expiresAt" to iso(it.exp)) })
            on("POST auth/bot-challenge") -> {
                val salt = rnd(); val ch = hex(sha(salt + rng.nextInt(50001))); val a = b.s("action")
                bots[ch] = a
                jo("challenge" to ch, "salt" to salt, "signature" to hmac("$ch:$salt:$a"), "maxNumber" to 50000)
            }
            on("POST auth/email/code/request") -> {
                val t = b.s("challengeToken").split(':'); val email = b.s("email")
                if (t.size != 5 || t[0] != "pow1" || hmac("${t[1]}:${t[2]}:register_code") != t[4].lowercase() ||
                    hex(sha(t[2] + t[3])) != t[1] || bots.remove(t[1]) != "register_code") no(400, "人机校验失败")
                if ('@' !in email) no(400, "邮箱格式错误")
                val code = "%06d".format(rng.nextInt(1_000_000)); val vid = rnd()
                codes[vid] = email.lowercase() to code; lastCodes[email.lowercase()] = code
                println("[stand-in] e-mail code for $email: $code")
                jo("verificationId" to vid)
            }
            on("POST auth/register") -> {
                val email = b.s("email"); val k = email.lowercase(); val v = codes[b.s("verificationId")]; val pw = b.s("password")
                if (v == null || v.first != k || v.second != b.s("verificationCode")) no(400, "验证码错误")
                if (users.containsKey(k)) no(409, "邮箱已注册")
                if (pw.length < 8) no(400, "密码至少 8 位")
                users[k] = User(email, email, pw, b.s("displayName").ifBlank { email })
                codes.remove(b.s("verificationId")); jo("ok" to true)
            }
            on("POST auth/login") -> {
                val n = b.s("username")
                val u = users.values.firstOrNull { (it.username == n || it.email.equals(n, true)) && it.password == b.s("password") }
                    ?: no(401, "用户名或密码错误")
                val s = Sess(rnd(8), u.email.lowercase(), "self-hosted", b.s("deviceName").ifBlank { "self-hosted" }, rnd(), now() + 86_400_000)
                access[s.access] = s.user to s.exp; signIns += s
                jo("token" to s.access, "user" to jo("username" to u.username, "displayName" to u.displayName))
            }
            on("GET updates/check") -> {
                if (updatesFail) no(503, "更新服务暂不可用")
                val v = q["version"]?.ifBlank { null } ?: no(400, "缺少 version")
                jo("updateAvailable" to older(v, LATEST), "mandatory" to true, "latestVersion" to LATEST, "notes" to "修复同步问题并支持插件上传",
                    "publishedAt" to "2026-12-01", "download" to jo("url" to "$baseUrl/downloads/latentmint-$LATEST.apk"), "checkIntervalMs" to 86_400_000L)
            }
            on("GET settings") -> settings()
            on("PUT settings") -> {
                val base = b.s("baseUrl"); val m = b.s("model")
                if (!isHttp(base)) no(400, "Base URL 无效")
                if (m !in models) no(400, "未知模型")
                set = listOf(base, m, b.s("apiKey").ifEmpty { set[2] }, b.s("modelSource").ifBlank { set[3] })
                settings()
            }
            on("GET settings/model-capabilities") -> modelCaps()
            on("POST settings/models") -> when {
                !isHttp(b.s("baseUrl").ifEmpty { set[0] }) -> jo("ok" to false, "message" to "Base URL 无效")
                b.s("apiKey").ifEmpty { set[2] }.isEmpty() -> jo("ok" to false, "message" to "需要 API Key")
                else -> jo("ok" to true, "models" to JSONArray(models.keys))
            }
            on("GET devices") -> JSONArray(devices.values.map {
                jo("agentId" to it.id, "name" to it.name, "effectiveName" to it.name, "mode" to it.mode, "online" to it.online, "capabilities" to caps(it))
            })
            on("GET devices/*/capabilities") -> caps(dev(w[0]))
            on("PUT devices/*/capabilities/*/enabled") ->
                dev(w[0]).caps.firstOrNull { it.getString("capabilityId") == w[1] }?.put("disabled", !b.getBoolean("enabled")) ?: no(404, "未知能力")
            on("POST devices/*/plugins") -> {
                val l = dev(w[0]).caps; val (fn, _, bytes) = part(ex, raw)
                if (String(bytes.copyOf(4), L1) != "PK\u0003\u0004") no(400, "插件必须是 jar 文件")
                val n = fn.removeSuffix(".jar")
                cap("plugin.$n", n, n, "插件 $fn (${bytes.size} 字节)", fn, "PLUGIN").also { c ->
                    l.removeIf { it.getString("capabilityId") == "plugin.$n" }; l += c
                }
            }
            on("GET devices/*/conversations") -> dev(w[0]).let { d -> convList { it.agentId == d.id && it.origin == (q["origin"] ?: "USER") } }
            on("POST devices/*/chat/runs/stream") -> chat(ex, b, false, dev(w[0]))
            on("GET conversations") -> if (q["archived"] == "true") JSONArray() else convList { true }
            on("GET conversations/*/messages") -> JSONArray(cv(w[0]).messages)
            on("GET conversations/*/runs") -> JSONArray(cv(w[0]).runs
                .map { jo("id" to it.id, "status" to it.status, "startedAt" to it.startedAt, "completedAt" to it.completedAt, "plan" to it.plan) })
            on("GET chat/runs/pending") -> {
                val x = q["conversationId"]?.let { convs[it] }?.runs?.lastOrNull()
                val qv = x?.question
                if (x?.status == "WAITING_USER" && qv != null) JSONObject(qv.toString()).put("runId", x.id) else JSONObject()
            }
            on("GET chat/runs/*/events") -> {
                val x = run(w[0]); val after = (q["afterSeq"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
                val lim = (q["limit"]?.toIntOrNull() ?: 500).coerceAtLeast(1)
                val (evs, more, st) = synchronized(x) { x.events.drop(after).let { Triple(it.take(lim), it.size > lim, x.status) } }
                val o = open(ex); evs.forEach { line(o, it) }
                line(o, jo("type" to "cursor", "nextAfterSeq" to (evs.lastOrNull()?.getInt("eventSequence") ?: after), "hasMore" to more, "runStatus" to st)); null
            }
            on("POST chat/runs/stream") -> chat(ex, b, false)
            on("POST chat/runs/plan/stream") -> chat(ex, b, true)
            on("POST mobile/chat/runs/*/plan/decision/stream") -> decide(ex, run(w[0]), b)
            on("POST mobile/chat/runs/*/answer/stream") -> {
                val x = run(w[0]); val a = b.s("answer")
                synchronized(x) {
                    if (x.status != "WAITING_USER" || x.question?.getString("questionId") != b.s("questionId")) no(409, "问题已失效")
                    if (a.isEmpty()) no(400, "回答不能为空")
                    x.status = "RUNNING"
                }
                msg(x.conv, "user", a, x.id); touch(x.conv); x.o = open(ex); finish(x, "已收到你的回答：$a")
            }
            on("POST chat/attachments") -> upload(ex, raw)
            on("GET chat/attachments/*") -> (atts[w[0]] ?: no(404, "附件不存在")).let { send(ex, 200, it.second, it.first.getString("mimeType")); null }
            on("DELETE chat/attachments/*") -> { atts.remove(w[0]) ?: no(404, "附件不存在"); jo("ok" to true) }
            else -> no(404, "未找到")
        }
    }

    private fun bearer(ex: HttpExchange): String {
        val a = access[(ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim()] ?: no(401, "未登录")
        return if (a.second < now()) no(401, "令牌已过期") else a.first
    }

    private fun issue(u: User, device: String) = rotate(Sess(rnd(8), u.email.lowercase(), CLIENT, device).also { signIns += it })

    private fun rotate(s: Sess): JSONObject {
        val ttl = accessTtlSeconds; val refresh = rnd(); val u = users.getValue(s.user)
        s.access = rnd(); s.exp = now() + ttl * 1000
        access[s.access] = s.user to s.exp; refreshes[refresh] = s
        return jo("accessToken" to s.access, "refreshToken" to refresh, "expiresIn" to ttl, "email" to u.email, "displayName" to u.displayName)
    }

    private fun hmac(s: String) = hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray()))
    private fun rnd(n: Int = 16) = hex(ByteArray(n).also(rng::nextBytes))
    private fun isHttp(u: String) = u.startsWith("http://") || u.startsWith("https://")
    private fun settings() = jo("baseUrl" to set[0], "model" to set[1], "apiKeyMasked" to set[2].let { if (it.isEmpty()) "" else it.take(3) + "****" + it.takeLast(2) },
        "modelSource" to set[3], "features" to ja("attachments-v1"), "inputCapabilities" to jo("attachments" to true))
    private fun modelCaps() = set[1].let { m -> models.getValue(m).let { jo("model" to m, "input" to jo("IMAGE" to it[0], "PDF" to it[1]), "reasoningLevels" to JSONArray(it.drop(2))) } }

    private fun older(a: String, b: String): Boolean {
        val (x, y) = listOf(a, b).map { v -> v.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 } }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it < 0 } ?: false
    }

    private fun dev(id: String) = devices[id] ?: no(404, "未知设备")
    private fun run(id: String) = runs[id] ?: no(404, "未知运行")
    private fun cv(id: String) = convs[id] ?: no(404, "未知会话")
    private fun caps(d: Dev) = JSONArray(d.caps)
    private fun capName(d: Dev) = d.caps.firstOrNull { !it.getBoolean("disabled") }?.getString("name") ?: d.name
    private fun task(d: Dev, runId: String, convId: String) = jo("agentId" to d.id, "deviceName" to d.name, "deviceRunId" to runId, "deviceConversationId" to convId)
    private fun convList(f: (Conv) -> Boolean) = JSONArray(convs.values.filter(f).sortedByDescending { it.touched }
        .map { jo("id" to it.id, "title" to it.title, "updatedAt" to it.updatedAt, "visibility" to it.vis) })
    private fun conv(id: String, title: String, agent: String? = null, origin: String? = null, vis: String = "DEFAULT") =
        convs.computeIfAbsent(id.ifBlank { "conv-" + rnd(8) }) { Conv(it, title.take(20), vis, agent, origin) }.also(::touch)
    private fun touch(c: Conv) { c.touched = ticks.incrementAndGet(); c.updatedAt = iso(now()) }
    private fun newRun(c: Conv, text: String) = Run("run-" + rnd(8), c, text).also { runs[it.id] = it; c.runs += it }

    private fun msg(c: Conv, role: String, content: String, runId: String, tool: String? = null, args: String? = null, ms: Long? = null, at: List<Any> = listOf()) {
        val m = jo("role" to role, "content" to content, "toolCalls" to args, "toolName" to tool, "metadata" to if (tool == null) "{}" else "{\"success\":true}",
            "durationMs" to ms, "runId" to runId, "itemType" to if (tool == null) "message" else "tool_call", "attachments" to JSONArray(at))
        c.messages += m
    }

    private fun open(ex: HttpExchange): OutputStream { ex.responseHeaders.set("Content-Type", "application/x-ndjson"); ex.sendResponseHeaders(200, 0); return ex.responseBody }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong()); ex.responseBody.write(body)
    }

    // Appends an event to the run (numbering it) and writes it to the open stream, if any.
    private fun ev(x: Run, type: String, vararg kv: Pair<String, Any?>, base: JSONObject = jo(*kv)) {
        val e = base.put("type", type).put("runId", x.id).put("conversationId", x.conv.id)
        synchronized(x) {
            if (type == "run_end") {
                e.put("durationMs", now() - x.t0); x.status = e.getString("status")
                if (x.status == "SUCCEEDED" || x.status == "FAILED") x.completedAt = iso(now())
            }
            x.events += e.put("eventSequence", x.events.size + 1)
        }
        x.o?.let { line(it, e) }
    }

    private fun dt(x: Run, type: String, d: Dev, content: String, status: String, task: JSONObject) =
        ev(x, type, "name" to capName(d), "content" to content, "status" to status, "deviceTask" to task)

    private fun end(x: Run, status: String): Any? { ev(x, "run_end", "status" to status); return null }

    private fun finish(x: Run, reply: String): Any? {
        reply.chunked(maxOf(1, reply.length / 3)).forEach { ev(x, "text_delta", "content" to it) }
        msg(x.conv, "assistant", reply, x.id)
        return end(x, "SUCCEEDED")
    }

    private fun step(x: Run, name: String, args: JSONObject, work: () -> String) {
        val id = "call-${calls.incrementAndGet()}"; val a = args.toString()
        ev(x, "tool_call_start", "callId" to id, "name" to name, "arguments" to a)
        val t = System.nanoTime(); val out = work(); val ms = (System.nanoTime() - t) / 1_000_000
        ev(x, "tool_call_result", "callId" to id, "name" to name, "success" to true, "durationMs" to ms, "content" to out)
        msg(x.conv, "tool", out, x.id, name, a, ms)
    }

    private fun chat(ex: HttpExchange, b: JSONObject, planning: Boolean, d: Dev? = null): Any? {
        val text = b.s("message"); val ids = b.optJSONArray("attachmentIds") ?: JSONArray()
        val list = (0 until ids.length()).map { atts[ids.getString(it)]?.first ?: no(400, "附件不存在") }
        if (text.isEmpty() && list.isEmpty()) no(400, "消息不能为空")
        if (d?.online == false) no(409, "设备离线")
        val names = list.map { it.getString("filename") }
        val c = conv(b.s("conversationId"), text.ifEmpty { names[0] }, d?.id, d?.let { "USER" })
        val x = newRun(c, text)
        msg(c, "user", text, x.id, at = list)
        x.o = open(ex)
        ev(x, "run_start")
        if (d != null) {
            val t = task(d, x.id, c.id)
            dt(x, "device_task_started", d, text, "RUNNING", t)
            dt(x, "device_progress", d, "处理中 50%", "RUNNING", t)
            dt(x, "device_task_done", d, text, "SUCCEEDED", t)
            return finish(x, "${d.name} 已完成：$text")
        }
        val mc = modelCaps()
        ev(x, "input_capabilities", "inputCapabilities" to jo("attachments" to true, "reasoning" to jo("supported" to (mc.getJSONArray("reasoningLevels").length() > 0))),
            "modelCapabilities" to mc)
        if (planning) {
            x.steps = text.split(Regex("[。.!！?？\n]")).map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("处理附件") }
            plan(x, 1, "PENDING_REVIEW", "")
            return end(x, "WAITING_APPROVAL")
        }
        devices.values.firstOrNull { text.contains(it.name, true) }?.let { return delegate(x, it, text) }
        if ('?' in text || '？' in text) {
            val qs = Regex("[^?？。.!！\n]+[?？]").findAll(text).map { it.value.trim() }.filter { it.length > 1 }.toList().ifEmpty { listOf(text) }
            val opts = ja(jo("label" to "是", "description" to "同意"), jo("label" to "否", "description" to "不同意"))
            val qv = jo("questionId" to "q-" + rnd(6), "question" to qs[0], "options" to ja("是", "否"), "allowFreeform" to true,
                "questions" to JSONArray(qs.map { jo("question" to it, "options" to opts, "allowFreeform" to true) }))
            x.question = qv
            ev(x, "question", base = JSONObject(qv.toString()))
            return end(x, "WAITING_USER")
        }
        var n = 0
        step(x, "latentmint_count_words", jo("text" to text)) { n = text.split(Regex("\\s+")).count { it.isNotEmpty() }; "$n 个词" }
        val preset = b.s("reasoningPreset")
        return finish(x, "收到：$text。共 $n 个词。" + (if (preset.isEmpty()) "" else " 推理强度：$preset。") +
            (if (names.isEmpty()) "" else " 附件：${names.joinToString("、")}。"))
    }

    private fun delegate(x: Run, d: Dev, text: String): Any? {
        if (!d.online) {
            ev(x, "error", "message" to "设备离线", "errorCode" to "DEVICE_OFFLINE")
            return end(x, "FAILED")
        }
        val dc = conv("dconv-" + rnd(8), text, d.id, "DELEGATED", "INTERNAL")
        val drun = "drun-" + rnd(8); val t = task(d, drun, dc.id)
        msg(dc, "user", text, drun)
        dt(x, "device_task_started", d, text, "RUNNING", t)
        end(x, "WAITING_TASKS"); x.o = null
        // No device is contacted here: the background task only sleeps for deviceTaskMs, then
        // reports progress, success and a reply built from the request text, whereas the real
        // service commands the device.
        pool.execute {
            runCatching {
                Thread.sleep(deviceTaskMs)
                dt(x, "device_progress", d, "处理中 50%", "RUNNING", t)
                dt(x, "device_task_done", d, text, "SUCCEEDED", t)
                val reply = "${d.name} 已完成委派任务：$text"
                msg(dc, "assistant", reply, drun); touch(dc)
                finish(x, reply)
            }
        }
        return null
    }

    private fun plan(x: Run, version: Int, status: String, feedback: String) {
        val st = x.steps
        x.plan = jo("runId" to x.id, "version" to version, "status" to status, "summary" to "计划：${st[0]}", "risk" to if (st.size > 3) "MEDIUM" else "LOW",
            "scope" to ja(x.text), "constraints" to ja("不修改未提及的文件"), "verification" to ja("逐步核对"), "feedback" to feedback,
            "steps" to JSONArray(st.mapIndexed { i, s ->
                jo("id" to "s${i + 1}", "title" to s, "description" to "执行：$s", "dependsOn" to if (i == 0) ja() else ja("s$i"), "verification" to "检查：$s")
            }))
        ev(x, "plan", "plan" to x.plan)
    }

    private fun decide(ex: HttpExchange, x: Run, b: JSONObject): Any? {
        val d = b.s("decision").uppercase()
        val p = synchronized(x) {
            val p = x.plan
            if (x.status != "WAITING_APPROVAL" || p == null) no(409, "不在待审批")
            if (b.optInt("version", -1) != p.getInt("version")) no(409, "计划已更新，请查看最新版本")
            if (d != "APPROVE" && d != "REVISE") no(400, "未知决定")
            x.status = "RUNNING"; p
        }
        x.o = open(ex)
        if (d == "REVISE") {
            plan(x, p.getInt("version") + 1, "PENDING_REVIEW", b.s("comment"))
            return end(x, "WAITING_APPROVAL")
        }
        plan(x, p.getInt("version"), "APPROVED", p.s("feedback"))
        x.steps.forEach { s -> step(x, "latentmint_plan_step", jo("step" to s)) { "完成：$s" } }
        return finish(x, "计划已执行：${x.steps.size} 个步骤完成。")
    }

    private fun part(ex: HttpExchange, raw: ByteArray): Triple<String, String, ByteArray> {
        val bd = (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "?").substringBefore(';').trim('"', ' ')
        val p = String(raw, L1).split("--$bd").firstOrNull { Regex("(?i)[; ]name=\"file\"").containsMatchIn(it.substringBefore("\r\n\r\n")) } ?: no(400, "缺少 file")
        val head = p.substringBefore("\r\n\r\n")
        val fn = String((Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file").toByteArray(L1))
        val type = Regex("(?i)content-type:\\s*([^\r\n;]+)").find(head)?.groupValues?.get(1)?.trim()?.lowercase() ?: "?"
        return Triple(fn, type, p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(L1))
    }

    private fun upload(ex: HttpExchange, raw: ByteArray): JSONObject {
        val (fn, type, bytes) = part(ex, raw)
        val kind = if (type.startsWith("image/")) "IMAGE" else if (type == "application/pdf") "PDF" else no(415, "不支持的附件类型")
        val v = jo("id" to "att-" + rnd(8), "filename" to fn, "mimeType" to type, "kind" to kind, "sizeBytes" to bytes.size, "status" to "READY")
        if (bytes.size >= 24 && String(bytes.copyOf(8), L1) == "\u0089PNG\r\n\u001a\n")
            ByteBuffer.wrap(bytes).let { v.put("width", it.getInt(16)).put("height", it.getInt(20)) }
        if (kind == "PDF") v.put("pageCount", Regex("/Type ?/Page(?!s)").findAll(String(bytes, L1)).count())
        atts[v.getString("id")] = v to bytes
        return v
    }

    companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "correct-horse"
        const val DISPLAY_NAME = "Ada"
        const val USERNAME = "ada"
        private const val CLIENT = "latentmint-android"
        private const val REDIRECT = "latentmint://oauth/callback"
        private const val LATEST = "1.0.0"
    }
}

private val L1 = Charsets.ISO_8859_1
private fun <V> cm() = ConcurrentHashMap<String, V>()
private class E(val code: Int, m: String) : Exception(m)
private fun no(code: Int, m: String): Nothing = throw E(code, m)
private fun now() = System.currentTimeMillis()
private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private fun sha(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
private fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
private fun jo(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
private fun ja(vararg v: Any) = JSONArray(v.toList())
private fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k).trim()
private fun cap(id: String, display: String, name: String = id, desc: String = display, src: String = "Native", type: String = "NATIVE") =
    jo("capabilityId" to id, "name" to name, "displayName" to display, "description" to desc, "sourceName" to src, "sourceType" to type, "disabled" to false)
private fun line(o: OutputStream, e: Any) = runCatching { o.write("$e\n".toByteArray()); o.flush() }
