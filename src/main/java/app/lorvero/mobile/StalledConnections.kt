package app.lorvero.mobile

import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Response

/**
 * Watches the connections a request travels over and closes any that has
 * stopped answering while a request waits.
 *
 * A connection can fall silent without the operating system noticing, so a
 * request sent over it neither fails nor gets retried.
 *
 * So when a call that has been waiting long enough is canceled while its
 * connection has been silent for too long, we close that socket by hand. A read
 * blocked on it wakes up at once and its request fails.
 */
class StalledConnections(
    // How long a connection may stay silent before we call it dead.
    private val stalledAfterNanos: Long = DEFAULT_STALLED_AFTER_NANOS,
    // Called once per reset with how long the request had been waiting.
    private val onReset: (stalledForMs: Long) -> Unit = {},
) : EventListener.Factory {

    // One lock guards both weak maps, since WeakHashMap is not thread-safe and call events arrive
    // on different threads.
    private val lock = Any()

    /**
     * The last moment each connection proved it was alive: acquired by a call,
     * or heard from. Weak keys, so this never holds a connection that OkHttp has
     * itself already let go.
     */
    private val lastAnswerNanos = WeakHashMap<Connection, Long>()

    /**
     * Connections this class has already closed.
     *
     * Closing one wakes every call sharing it, not only the one that was
     * canceled. A write that fails on such a connection may still have reached
     * the server, so it must not be sent again.
     */
    private val closedHere = Collections.newSetFromMap(WeakHashMap<Connection, Boolean>())

    // Each call gets a fresh listener holding its own connection and start time, while the maps
    // stay shared through the outer instance.
    override fun create(call: Call): EventListener = CallListener()

    private fun firstSeen(connection: Connection) {
        synchronized(lock) {
            // getOrPut keeps an earlier time, so a connection silent for long does not look fresh
            // just because another call acquires it.
            lastAnswerNanos.getOrPut(connection) { System.nanoTime() }
        }
    }

    private fun answered(connection: Connection) {
        synchronized(lock) { lastAnswerNanos[connection] = System.nanoTime() }
    }

    private fun silentNanos(connection: Connection): Long =
        synchronized(lock) { System.nanoTime() - (lastAnswerNanos[connection] ?: 0L) }

    /** Marks [connection] as one we are about to close. Returns false if already marked. */
    private fun markClosed(connection: Connection): Boolean =
        synchronized(lock) { closedHere.add(connection) }

    private fun wasClosedHere(connection: Connection): Boolean =
        synchronized(lock) { connection in closedHere }

    private inner class CallListener : EventListener() {

        /**
         * The connection this call travels over. Set when it is acquired, cleared
         * again when it is released (kept for a canceled call), and read from
         * whichever thread reports an event, including the canceling one.
         */
        @Volatile
        private var connection: Connection? = null

        /** When the request was handed to this connection. */
        @Volatile
        private var requestStartedNanos: Long = 0L

        // Remembers the connection; an earlier mark for it is kept.
        override fun connectionAcquired(call: Call, connection: Connection) {
            this.connection = connection
            firstSeen(connection)
        }

        override fun requestHeadersStart(call: Call) {
            // Timing starts when headers begin to go out, so time spent connecting does not count
            // as waiting.
            requestStartedNanos = System.nanoTime()
        }

        // The first moment the other side is provably listening.
        override fun responseHeadersStart(call: Call) {
            connection?.let { answered(it) }
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            connection?.let { answered(it) }
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            connection?.let { answered(it) }
        }

        // The connection is no longer ours to watch, unless the call was canceled: OkHttp wakes a
        // canceled call, which releases its connection, before it reports the cancel.
        override fun connectionReleased(call: Call, connection: Connection) {
            if (call.isCanceled()) return
            this.connection = null
            requestStartedNanos = 0L
        }

        /**
         * The request failed. If its connection was closed here, a write must not
         * be sent again.
         */
        override fun requestFailed(call: Call, ioe: IOException) {
            stopResendOfWrite(call)
        }

        override fun responseFailed(call: Call, ioe: IOException) {
            stopResendOfWrite(call)
        }

        /**
         * Cancels a call that is neither GET nor HEAD when its connection was
         * closed here, since it may already have reached the server and sending
         * it again could apply it twice.
         */
        private fun stopResendOfWrite(call: Call) {
            val connection = connection ?: return
            if (!wasClosedHere(connection)) return
            if (call.request().method != "GET" && call.request().method != "HEAD") {
                call.cancel()
            }
        }

        /**
         * When a call is canceled after waiting at least [stalledAfterNanos] on a
         * connection that has been silent just as long, close that socket so every
         * read blocked on it wakes up.
         */
        override fun canceled(call: Call) {
            val connection = connection ?: return
            // Read into a local so the zero check and the subtraction use one value even if
            // another thread releases the connection meanwhile.
            val requestStartedNanos = requestStartedNanos
            // Zero means headers never started or the connection was already released, so there is
            // no wait to measure.
            if (requestStartedNanos == 0L) return

            val pendingForNanos = System.nanoTime() - requestStartedNanos
            // With the 10 s default, a call canceled 12 s after its headers started on a
            // connection last heard from 11 s ago is closed; one heard from 4 s ago is left open.
            if (pendingForNanos < stalledAfterNanos) return
            if (silentNanos(connection) < stalledAfterNanos) return

            // Only the first qualifying cancel closes a connection; later ones sharing it stop
            // here, so onReset runs once per connection.
            if (!markClosed(connection)) return

            // Closed on its own thread, not on the canceling one.
            Thread {
                try {
                    connection.socket().close()
                } catch (e: Exception) {
                    // Ignored: the socket may already be closed.
                }
                // Runs after the close attempt, whether or not close threw.
                onReset(TimeUnit.NANOSECONDS.toMillis(pendingForNanos))
            }.also {
                it.name = "lorvero-stalled-connection-reset"
                // A daemon thread never keeps the process from exiting.
                it.isDaemon = true
            }.start()
        }
    }

    companion object {

        val DEFAULT_STALLED_AFTER_NANOS: Long = TimeUnit.SECONDS.toNanos(10)
    }
}
