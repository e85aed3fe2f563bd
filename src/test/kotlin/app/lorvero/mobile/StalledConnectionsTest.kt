/*
 * Robolectric tests of the StalledConnections event listener against a local MockWebServer that
 * speaks cleartext HTTP/2, so that concurrent calls are multiplexed over one connection. Each test
 * queues responses that never answer, starts calls on their own threads, and lets call timeouts or
 * explicit cancels end them. The assertions check three things: whether the surviving calls fail,
 * what the server received, and how often the reset callback ran. The first test uses the React
 * Native client from NetworkingModule and reads the LorveroNet log line. The others build a client
 * whose stall threshold is given in milliseconds.
 */
package app.lorvero.mobile

import com.facebook.react.modules.network.NetworkingModule
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StalledConnectionsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and reset
     * counter.
     */
    private val server = MockWebServer()
    /**
     * Counts how many times StalledConnections invoked its callback.
     */
    private val resets = AtomicInteger()

    @Before
    fun startServer() {
        // Prior knowledge skips the HTTP/1.1 upgrade, so every call can open a stream on the same
        // connection.
        server.protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stopServer() = server.shutdown()

    /** Several calls share one connection over HTTP/2. */
    private fun OkHttpClient.shared() = newBuilder().protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE)).build()

    /**
     * The threshold is passed in nanoseconds, so 300 ms becomes 300_000_000 ns; shared() then
     * forces HTTP/2 onto the built client.
     */
    private fun client(stalledAfterMs: Long) = OkHttpClient.Builder()
        .eventListenerFactory(StalledConnections(TimeUnit.MILLISECONDS.toNanos(stalledAfterMs)) { resets.incrementAndGet() })
        .build().shared()

    /**
     * The server reads the request but never writes a response, so the call's stream stays open
     * and silent.
     */
    private fun silent() = server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))

    /** Sends [call] and waits until the server has it, so the next call shares its connection. */
    private fun send(call: Call): CompletableFuture<String> {
        // A fresh thread runs the blocking execute(), so calls never wait on one another or on a
        // shared pool.
        val result = CompletableFuture.supplyAsync({ call.execute().use { it.body!!.string() } }) { Thread(it).start() }
        // Blocks for up to 5 s until the request reaches the server; the received request is
        // dropped from the queue here.
        server.takeRequest(5, TimeUnit.SECONDS)
        return result
    }

    /**
     * A call timeout ends the whole call after timeoutMs, including the time spent waiting for
     * headers.
     */
    private fun OkHttpClient.get(path: String, timeoutMs: Long = 5_000) =
        newCall(Request.Builder().url(server.url(path)).build()).apply { timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }

    /**
     * The 20 s call timeout outlasts every stall in these tests, so a failure means the connection
     * closed rather than the call timing out.
     */
    private fun OkHttpClient.post(path: String) =
        newCall(Request.Builder().url(server.url(path)).post("once".toRequestBody()).build())
            .apply { timeout().timeout(20, TimeUnit.SECONDS) }

    /**
     * This is true only when the future fails within ms with an IOException wrapped in an
     * ExecutionException. A success or a TimeoutException, whose cause is null, gives false.
     */
    private fun failsWithin(result: CompletableFuture<String>, ms: Long) =
        runCatching { result.get(ms, TimeUnit.MILLISECONDS) }.exceptionOrNull()?.cause is IOException

    @Test
    fun theAppsRequestsDropAConnectionSilentForTenSeconds() {
        // newBuilder keeps the listener and pool of the module's client, so this client behaves as
        // the app's does.
        val client = NetworkingModule().client.shared()
        silent()
        silent()
        // The 10.5 s timeout cancels this call after the connection has been silent for just over
        // 10 s.
        val canceled = send(client.get("/canceled", timeoutMs = 10_500))
        val waiting = send(client.post("/waiting"))

        assertTrue(failsWithin(canceled, 12_000))
        // The POST carries no short timeout of its own, so its quick failure shows the whole
        // connection was closed.
        assertTrue(failsWithin(waiting, 1_000))
        Thread.sleep(200)
        // single() fails unless exactly one message was logged under the tag.
        val log = ShadowLog.getLogsForTag("LorveroNet").single().msg
        // 1\d{4} accepts any silence from 10000 to 19999 ms.
        assertTrue(log, Regex("closed a connection that gave no answer for 1\\d{4} ms").matches(log))
    }

    @Test
    fun leavesTheSocketOpenWhenCanceledEarlyOrHeardFromLately() {
        val client = client(stalledAfterMs = 1_000)
        silent()
        // This call is left open and silent for the rest of the first half, keeping the connection
        // quiet.
        send(client.get("/first", timeoutMs = 10_000))
        Thread.sleep(1_200)
        silent()
        server.enqueue(MockResponse().setBody("after an early cancel"))
        // The 200 ms timeout cancels /early well before the 1 s threshold, even though the
        // connection has been silent for over 1.2 s.
        assertTrue(failsWithin(send(client.get("/early", timeoutMs = 200)), 1_000))
        Thread.sleep(300)
        assertEquals("after an early cancel", client.get("/next").execute().body!!.string())

        silent()
        server.enqueue(MockResponse().setBody("heard from"))
        server.enqueue(MockResponse().setBody("after a late cancel"))
        // Responses are served in request order, so /late gets the silent one, /answered gets
        // "heard from" and /next gets the last.
        val late = send(client.get("/late", timeoutMs = 1_500))
        Thread.sleep(1_000)
        assertEquals("heard from", client.get("/answered").execute().body!!.string())
        // /late is canceled at 1.5 s, only about 0.5 s after /answered got its reply.
        assertTrue(failsWithin(late, 1_000))
        Thread.sleep(300)
        assertEquals("after a late cancel", client.get("/next").execute().body!!.string())

        assertEquals(0, resets.get())
        // Every request went over the first connection.
        assertEquals(6, server.requestCount)
        // Requests /first, /early and /late were taken by send(); these two takes remove /next and
        // /answered.
        repeat(2) { server.takeRequest(1, TimeUnit.SECONDS) }
        // sequenceNumber counts requests on one connection from 0, so the sixth request having 5
        // shows all six shared it.
        assertEquals(5, server.takeRequest(1, TimeUnit.SECONDS)!!.sequenceNumber)
    }

    @Test
    fun closesAConnectionOnceForManyCanceledCalls() {
        val client = client(stalledAfterMs = 300)
        val calls = List(3) { client.get("/stalled") }
        // Each call is paired with its own silent response and reaches the server before the next
        // starts, so all three streams share one connection.
        val results = calls.map { silent(); send(it) }
        // 400 ms is past the 300 ms threshold, so each cancel below comes after a stall.
        Thread.sleep(400)
        calls.forEach { it.cancel() }

        results.forEach { assertTrue(failsWithin(it, 1_000)) }
        Thread.sleep(300)
        // Three canceled calls on one stalled connection give a single reset.
        assertEquals(1, resets.get())
    }

    @Test
    fun aWriteOnAClosedConnectionIsNotSentAgainWhileAReadIs() {
        val client = client(stalledAfterMs = 300)
        // The silent responses go to /canceled, /write and the first attempt of /read. The first
        // "sent again" answers the repeated /read, and the second would serve a repeated /write.
        repeat(3) { silent() }
        repeat(2) { server.enqueue(MockResponse().setBody("sent again")) }
        // The 500 ms timeout passes the 300 ms threshold, so this cancel closes the shared
        // connection.
        val canceled = send(client.get("/canceled", timeoutMs = 500))
        val write = send(client.post("/write"))
        val read = send(client.get("/read"))

        assertTrue(failsWithin(canceled, 1_000))
        assertTrue(failsWithin(write, 2_000))
        assertEquals("sent again", read.get(2, TimeUnit.SECONDS))
        // send() already took the first three requests, so the fourth is /read sent again.
        assertEquals("/read", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        // Four requests means /write went out only once.
        assertEquals(4, server.requestCount)
    }
}
