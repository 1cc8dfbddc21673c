package pt.aldalor.suma

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import pt.aldalor.suma.main_menu.MainMenu

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsOnTheHomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is MainMenu)
    }
}
