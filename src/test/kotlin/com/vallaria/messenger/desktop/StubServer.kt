/*
 * Gives the tests shared fixtures. StubServer starts the node stub on a free port and blocks until
 * it prints its startup line. stubCall and eventually supply plain JSON requests and polling.
 * resetLocalState and linkAndStart bring a controller from an empty state to signed in, approving
 * the link through a stub-only endpoint. For two-party tests, Peer starts PeerMain in a separate
 * JVM with its own prefs and LOCALAPPDATA and drives it with one stdin line per command, reading
 * back one "= " line per answer.
 */
package com.vallaria.messenger.desktop

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlin.concurrent.thread
import kotlin.test.fail
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Test side: the chat stand-in (stubs/server.js) in a node process on a free port. */
class StubServer(env: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * A port is found by binding port 0 and releasing it; the number is then handed to node.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * Runs server.js from the stubs directory, relative to the working directory; stderr is merged
     * so that one reader sees all output.
     */
    private val proc = ProcessBuilder("node", "server.js", "--port", "$port")
        .directory(File("stubs")).redirectErrorStream(true)
        .apply { environment().putAll(env) }.start()

    init {
        // Kills node if the JVM exits without close being called.
        Runtime.getRuntime().addShutdownHook(thread(start = false) { proc.destroyForcibly() })
        val up = CountDownLatch(1)
        // Keeps draining stdout so that the child never blocks on a full pipe; the startup line
        // releases the latch and every other line is echoed with a prefix.
        thread(isDaemon = true) {
            proc.inputStream.bufferedReader().forEachLine {
                if (it.startsWith("chat stand-in on")) up.countDown() else System.err.println("[stub] $it")
            }
        }
        // Construction fails the test if the startup line has not appeared within 15 s.
        if (!up.await(15, TimeUnit.SECONDS)) fail("chat stand-in did not start")
    }

    /** The program reads Config once per JVM: point it here before anything touches it. */
    fun useForThisJvm() {
        System.setProperty("yoyo.baseUrl", url)
        System.setProperty("yoyo.locationUrl", "$url/location/json/")
    }

    fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject =
        stubCall(url, method, path, token, body)

    /** Links a device for [user] the way the phone and the desktop do, without a controller: its access token. */
    fun linkRaw(user: String): String {
        // Creates a link session, approves it through the stub endpoint, then exchanges the
        // session for tokens using its browserToken.
        val s = call("POST", "/api/devices/link-sessions")
        call("POST", "/api/stub/link/${s.getString("sessionId")}/approve?user=$user")
        val auth = call("POST", "/api/devices/link-sessions/${s.getString("sessionId")}/exchange", body = JSONObject().put("browserToken", s.getString("browserToken")))
        return auth.getString("accessToken")
    }

    override fun close() {
        proc.destroy()
        // Waits up to 5 s; the shutdown hook registered in init still kills the process at JVM
        // exit.
        proc.waitFor(5, TimeUnit.SECONDS)
    }
}

/**
 * One client is shared by every stubCall.
 */
private val http = OkHttpClient()

fun stubCall(base: String, method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
    // GET sends no body; every other method sends the given JSON, or {} when none is given,
    // because OkHttp requires a body for methods such as POST.
    val req = Request.Builder().url(base + path)
        .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody())
        .header("Content-Type", "application/json")
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .build()
    http.newCall(req).execute().use { resp ->
        val text = resp.body!!.string()
        // Any non-2xx status becomes an ApiException carrying the code; a successful reply must be
        // a JSON object.
        if (!resp.isSuccessful) throw ApiException("$method $path: ${resp.code} $text", resp.code)
        return JSONObject(text)
    }
}

/** Polls [block] until it gives a value other than null or false. */
fun <T : Any> eventually(what: String, timeoutMs: Long = 10_000, block: () -> T?): T {
    // Exceptions from block count as not ready; the deadline is checked after each attempt, so
    // there is always at least one try. At 40 ms per pause, a 10_000 ms timeout allows about 250
    // tries.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        val v = runCatching(block).getOrNull()
        if (v != null && v != false) return v
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(40)
    }
}

/**
 * Two lowercase hex digits per byte, so the result is 64 characters.
 */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Clears this JVM's session, keys and local messages so that a class starts clean. */
fun resetLocalState() {
    SessionStore.clear()
    // Removes the e2ee preferences node so that the next link generates fresh keys.
    Preferences.userRoot().node("com/vallaria/messenger/desktop/e2ee").removeNode()
    // This step is skipped when LOCALAPPDATA is not set.
    System.getenv("LOCALAPPDATA")?.let { File(it, "yoyo-messenger-desktop").deleteRecursively() }
}

/** Links this controller as [name] (the stand-in approves for the phone), starts it, waits for the socket and the E2EE key. */
fun DesktopController.linkAndStart(name: String) = runBlocking {
    withTimeout(20_000) {
        coroutineScope {
            // linkDevice starts first so that it creates the session that linkSession then emits;
            // approval happens only after that, and awaiting auth completes the link.
            val auth = async { linkDevice(pollMs = 50) }
            val link = linkSession.filterNotNull().first()
            stubCall(Config.BASE_URL, "POST", "/api/stub/link/${link.sessionId}/approve?user=$name")
            auth.await()
        }
        // The controller is started only after linking, and the whole sequence is bounded by 20 s.
        start()
        socket.authenticated.first { it }
    }
    val me = user.value!!.id
    // Polls the server's key list until it shows this device's non-empty device id, so peers can
    // encrypt to it.
    eventually("own E2EE key on the server") {
        runBlocking { api.fetchE2eePeerKey(me) }.devices.any { it.deviceId == e2ee.myDeviceId && e2ee.myDeviceId.isNotEmpty() }
    }
}

/**
 * Polls until the contact with this id appears in any group.
 */
fun DesktopController.contact(id: Int): ContactBuddy =
    eventually("contact $id") { socket.contacts.value.values.flatten().firstOrNull { it.id == id } }

fun DesktopController.room(id: Int): RoomInfo = eventually("room $id") { socket.rooms.value.firstOrNull { it.id == id } }

/** A fresh stand-in with alice signed in on this JVM's controller and bob in a peer JVM. */
class AliceAndBob : AutoCloseable {
    /**
     * The server is pointed at and local state is cleared before any controller exists; the peer
     * JVM is linked before this JVM's controller.
     */
    val server = StubServer().apply {
        useForThisJvm()
        resetLocalState()
    }
    val bob = Peer(server, "bob")
    val c = DesktopController().apply { linkAndStart("alice") }

    /**
     * Signs out first and stops the server last, so neither client loses the server mid-teardown.
     */
    override fun close() {
        c.signOut()
        bob.close()
        server.close()
    }
}

/** A second user in its own JVM (own prefs and LOCALAPPDATA), driven by PeerMain's line commands. */
class Peer(server: StubServer, user: String) : AutoCloseable {
    /**
     * This directory holds the peer's prefs root and LOCALAPPDATA, so the two JVMs never share
     * sessions or keys.
     */
    private val dir = Files.createTempDirectory("peer-$user").toFile()
    private val answers = LinkedBlockingQueue<String>()
    /**
     * The classpath is taken from surefire's property when it exists, otherwise from this JVM's
     * own.
     */
    private val proc = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        "-Djava.util.prefs.userRoot=$dir/prefs", "-Dyoyo.baseUrl=${server.url}", "-Dyoyo.locationUrl=${server.url}/location/json/",
        PeerMain::class.java.name, user,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).apply { environment()["LOCALAPPDATA"] = "$dir/local" }.start()

    init {
        Runtime.getRuntime().addShutdownHook(thread(start = false) { proc.destroyForcibly() })
        thread(isDaemon = true) {
            // Lines starting with "= " are queued as answers and all other output is echoed;
            // runCatching absorbs the stream closing on exit.
            runCatching { proc.inputStream.bufferedReader().forEachLine { if (it.startsWith("= ")) answers.add(it.substring(2)) else System.err.println("[$user] $it") } }
        }
        // The first answer is the peer's "ready" line, which may take up to 30 s to arrive.
        answer(30_000)
    }

    /** Sends one command line and returns its answer; an "err" answer fails the test. */
    fun cmd(line: String, timeoutMs: Long = 25_000): String {
        proc.outputStream.write("$line\n".toByteArray())
        proc.outputStream.flush()
        return answer(timeoutMs)
    }

    private fun answer(timeoutMs: Long): String {
        // poll returns null on timeout, which fails the test along with whether the process is
        // still alive.
        val a = answers.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: fail("peer gave no answer (alive=${proc.isAlive})")
        if (a.startsWith("err ")) fail("peer: $a")
        return a
    }

    override fun close() {
        proc.destroy()
        // The process is force-killed only if it has not exited 5 s after destroy, and then the
        // temp directory is removed.
        if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyForcibly()
        dir.deleteRecursively()
    }
}

/**
 * The peer JVM: links as the user given, starts its DesktopController and answers each stdin line with "= <answer>":
 * send <peer> <text>, dm <peer> <text> (waits for that text from the peer), room <id> <text> (opens the room and
 * waits for that text), media <peer> <type> (waits for a message of that type, prints it as JSON with the resolved file's hash),
 * accept, decline, call <state|none> (waits for that call state).
 */
object PeerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val c = DesktopController()
        c.linkAndStart(args[0])
        println("= ready")
        System.`in`.bufferedReader().forEachLine { line ->
            val p = line.split(" ", limit = 3)
            // Any failure becomes an "err" answer instead of ending the loop, so every line gets
            // exactly one reply.
            val answer = runCatching {
                when (p[0]) {
                    "send" -> { openChat(c, p[1].toInt()); c.sendText(p[1].toInt(), p[2]); "ok" }
                    "dm" -> {
                        openChat(c, p[1].toInt())
                        // The reply is the type of the matching message.
                        eventually("dm") { c.socket.messages.value.lastOrNull { it.fromId == p[1].toInt() && it.body == p[2] } }.type
                    }
                    "room" -> {
                        val room = c.room(p[1].toInt())
                        // The room is opened only when it is not already selected, which avoids
                        // reopening it.
                        if (c.selectedRoom.value?.id != room.id) c.openRoom(room)
                        eventually("room text") { c.socket.roomMessages.value.any { it.body == p[2] } }
                        "ok"
                    }
                    "media" -> {
                        openChat(c, p[1].toInt())
                        val m = eventually("media") { c.socket.messages.value.lastOrNull { it.fromId == p[1].toInt() && it.type == p[2] } }
                        val file = runBlocking { c.resolveMedia(m) }?.localFile
                        // The reply is JSON with the body, the file's hash and its first four
                        // bytes as text; sha and head are null when no file was resolved.
                        JSONObject().put("body", m.body).put("sha", file?.let { sha256(it.readBytes()) })
                            .put("head", file?.readBytes()?.copyOf(4)?.let { String(it) }).toString()
                    }
                    "presence" -> eventually("presence of ${p[1]}") { c.contact(p[1].toInt()).presenceLabel.takeIf { it == p[2] } }
                    "accept" -> { eventually("incoming call") { c.socket.callSession.value?.incoming }; c.acceptCall(); "ok" }
                    "decline" -> { eventually("incoming call") { c.socket.callSession.value?.incoming }; c.declineCall(); "ok" }
                    "call" -> eventually("call ${p[1]}", 20_000) {
                        // The reply "<state> <media>" is accepted only when the state matches,
                        // with media idle for none and media connected for connected.
                        val state = c.socket.callSession.value?.state ?: "none"
                        val media = c.webrtc.connectionState.value
                        "$state $media".takeIf { state == p[1] && (state != "none" || media == "idle") && (state != "connected" || media == "connected") }
                    }
                    else -> error("unknown command $line")
                }
            }
            println("= " + answer.getOrElse { "err ${it.message}" })
        }
        // Reached once stdin closes; this exits the JVM even if controller threads are still
        // running.
        System.exit(0)
    }

    private fun openChat(c: DesktopController, peer: Int) {
        // The chat is opened only when a different contact is selected.
        if (c.selectedContact.value?.id != peer) c.openChat(c.contact(peer))
    }
}
