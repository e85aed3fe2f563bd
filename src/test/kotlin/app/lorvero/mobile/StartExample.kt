package app.lorvero.mobile

import android.app.Activity
import android.os.Looper
import app.lorvero.updates.LorveroUpdatesModule
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (`mvn -B test -Dtest=StartExample`): Robolectric boots the app from its
 * manifest, an activity comes to the foreground, Expo loads LorveroUpdatesModule, and JS calls
 * two of its functions.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val expo = AppContext(activity.application)
        expo.load(LorveroUpdatesModule())
        expo.activityEntersForeground(activity)

        println("hasMapsKey: " + expo.call("LorveroUpdates", "hasMapsKey").value)
        val update = expo.call("LorveroUpdates", "startPlayUpdate")
        shadowOf(Looper.getMainLooper()).idle()
        println("startPlayUpdate: " + update.value)
    }
}
