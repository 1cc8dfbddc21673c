package pt.aldalor.suma.more

import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import org.robolectric.Robolectric

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma.main_menu.More

/**
 * What the tests of the More screen share: the activity opened on More, and syncs and a login
 * through BackOffice.
 */
abstract class MoreScreens : StandInTest() {

    lateinit var activity: MainActivity

    fun top(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    fun sync(call: (Listener<Any>) -> Unit) {
        var done = false
        call(object : Listener<Any> { override fun onResponse(response: Any?) { done = response == null } })
        waitFor { done }
    }

    /** Maria Oliveira, user 1 of the stand-in. */
    fun logIn() {
        val login = JsonObject()
        login.addProperty("email", "maria.oliveira@correio.example")
        login.addProperty("password", "Segredo123")
        sync { App.instance.backOffice.loginUser(it, login) }
    }

    fun openMore() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.more_bt).performClick()
        waitFor { top() is More }
    }

    /** Clicks the view, or item n of that expandable button after expanding it. */
    fun click(id: Int, item: Int = -1) {
        val view = activity.findViewById<View>(id)
        if (item < 0) {
            view.performClick()
        } else {
            (view as ViewGroup).getChildAt(0).performClick()
            view.getChildAt(item).performClick()
        }
    }
}
