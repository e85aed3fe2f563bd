package app.lorvero.mobile

import android.util.Log

import com.facebook.react.modules.network.NetworkingModule

/**
 * Drops a connection that has silently stopped answering.
 *
 * On mobile data an idle connection can go silent without the operating system
 * noticing, so it keeps using the connection it still thinks is alive. A request
 * sent over it never fails by itself and just waits.
 *
 * Closing the socket by hand turns that silence into a visible failure: a call
 * blocked on it wakes up and fails. Writes that fail on a connection closed this
 * way are canceled instead of being sent again.
 */
object StalledConnectionReset {

    private const val TAG = "LorveroNet"

    private val stalledConnections = StalledConnections { ms ->
        Log.i(TAG, "closed a connection that gave no answer for $ms ms")
    }

    @JvmStatic
    fun install() {
        // This single listener factory is used by every client built through this hook, so they
        // all share one record of silence times and closed connections.
        NetworkingModule.setCustomClientBuilder { builder ->
            builder.eventListenerFactory(stalledConnections)
        }
    }
}
