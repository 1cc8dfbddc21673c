package pt.aldalor.suma

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.suma.notifications.PushReceiver

/**
 * The process-wide Backend: one preferences file, one database and one BackOffice, shared by the
 * screens (App.instance) and by BackOffice itself, so both read and write the same keys and rows.
 */
class App : Application(), Backend {

    /**
     * lateinit exposes the field, which Java callers read directly (Maps.java).
     */
    override lateinit var preferences: SharedPreferences
    override lateinit var database: DBHelper
    lateinit var backOffice: BackOffice

    override val versionCode: Int
        get() = backOffice.getVersionCode(this)

    override val context: Context
        get() = this

    /**
     * Function form of the preferences property, for callers that write getPreferences().
     */
    @JvmName("preferencesFunction")
    fun getPreferences(): SharedPreferences = preferences

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = getSharedPreferences("suma", Context.MODE_PRIVATE)
        database = DBHelper(this)
        backOffice = BackOffice(this)
        PushReceiver().start()
    }

    companion object {
        lateinit var instance: App
            private set

        /**
         * Function form of the instance property, for callers that write App.getInstance().
         */
        @JvmName("instanceFunction")
        fun getInstance(): App = instance
    }
}
