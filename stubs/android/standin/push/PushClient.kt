/*
 * Stand-in for the push service's client (the push messaging service is a host this project
 * cannot reach). It hands the app's receiver this device's push token when the receiver
 * registers: the system property "standin.push.token" when set, else a random token kept for the
 * process. A run or test makes a notification arrive with PushClient.deliver(data), where data
 * holds the notification's fields under the back office's names (e.g. "ID"); the registered
 * receiver gets it.
 */
package standin.push

import java.util.UUID

object PushClient {

    interface Receiver {
        fun onNewToken(token: String)
        fun onMessageReceived(data: Map<String, String>)
    }

    private val randomToken: String by lazy { UUID.randomUUID().toString() }
    private var receiver: Receiver? = null

    fun register(receiver: Receiver) {
        this.receiver = receiver
        receiver.onNewToken(System.getProperty("standin.push.token") ?: randomToken)
    }

    /**
     * Hook for runs and tests: a notification arrives.
     */
    fun deliver(data: Map<String, String>) {
        receiver?.onMessageReceived(data)
    }
}
