package pt.aldalor.suma.notifications

import android.os.Build

import pt.aldalor.suma.App
import standin.push.PushClient

/**
 * Receives from the push service: the device's token is stored as NotificationCode (the history,
 * registration and logout read it) and sent to the back office; each notification received is
 * reported delivered.
 */
class PushReceiver : PushClient.Receiver {

    fun start() {
        PushClient.register(this)
    }

    override fun onNewToken(token: String) {
        App.instance.preferences.edit().putString("NotificationCode", token).apply()
        App.instance.backOffice.postNotificationToken(token, App.instance.versionCode, Build.MANUFACTURER + " " + Build.MODEL)
    }

    override fun onMessageReceived(data: Map<String, String>) {
        val notificationId = data["ID"]?.toIntOrNull() ?: return
        App.instance.backOffice.postNotificationDeliveryReport(intArrayOf(notificationId))
    }
}
