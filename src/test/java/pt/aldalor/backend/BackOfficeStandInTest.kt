package pt.aldalor.backend

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.StandInTest

/**
 * Base of the back-office tests: App's own BackOffice, database and preferences, and a call that
 * waits for a request's listener.
 */
abstract class BackOfficeStandInTest : StandInTest() {

    val backOffice get() = App.instance.backOffice
    val database get() = App.instance.database
    val preferences get() = App.instance.preferences

    /**
     * Starts the request with a listener and returns what the listener got.
     */
    fun call(request: (Listener<Any>) -> Unit): Any? {
        val results = ArrayList<Any?>()
        request(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                results.add(response)
            }
        })
        waitFor { results.isNotEmpty() }
        return results[0]
    }
}
