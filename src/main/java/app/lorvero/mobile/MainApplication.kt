/*
 * Installs StalledConnectionReset as the application process starts.
 */
package app.lorvero.mobile

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StalledConnectionReset.install()
    }
}
