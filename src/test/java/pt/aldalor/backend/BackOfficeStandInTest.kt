package pt.aldalor.backend

import com.bumptech.glide.Glide
import org.junit.Before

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
     * Glide, a process-wide singleton, is set up here while the test runs: set up from a
     * BackOffice download thread that outlives a test, it fails for good.
     */
    @Before
    fun setUpGlide() {
        Glide.get(App.instance)
    }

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
