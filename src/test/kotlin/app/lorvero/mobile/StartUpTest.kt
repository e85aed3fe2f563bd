package app.lorvero.mobile

import com.facebook.react.modules.network.NetworkingModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    fun appStartInstallsTheStalledConnectionListener() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        assertTrue(NetworkingModule().client.eventListenerFactory is StalledConnections)
    }
}
