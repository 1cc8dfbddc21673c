/*
 * Runs one activity in which every screen is a fragment placed in main_container. Each bottom
 * button builds its fragment, with arguments where the screen needs them, and hands it to
 * performTransaction, which other screens call as well.
 */
package pt.aldalor.suma

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

import pt.aldalor.suma.calendar.Calendar
import pt.aldalor.suma.main_menu.MainMenu
import pt.aldalor.suma.main_menu.More
import pt.aldalor.suma.map.ViewPagerWithList_Map
import pt.aldalor.suma.networking.Networking
import pt.aldalor.suma.notifications.NotificationsHistory
import pt.aldalor.suma.user_profile.UserProfile

/**
 * Hosts every screen in main_container. It opens on MainMenu; the row of buttons under the
 * container reaches the screens that nothing else opens.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // After recreation the fragment manager restores the shown fragment itself, so MainMenu is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, MainMenu()).commit()
        }

        findViewById<View>(R.id.home_bt).setOnClickListener { performTransaction(MainMenu()) }
        findViewById<View>(R.id.agenda_bt).setOnClickListener {
            // Reads all stored agenda items on the main thread, earliest begin time first, and
            // passes them on as an ArrayList.
            val agenda = App.instance.database.calendarDao.queryBuilder().orderBy("beginTimeInMillis", true).query()
            performTransaction(Calendar.newInstance(ArrayList(agenda), null))
        }
        findViewById<View>(R.id.map_bt).setOnClickListener {
            val args = Bundle()
            args.putBoolean("CONCELHO", true)
            val fragment = ViewPagerWithList_Map()
            fragment.arguments = args
            performTransaction(fragment)
        }
        findViewById<View>(R.id.networking_bt).setOnClickListener { performTransaction(Networking()) }
        findViewById<View>(R.id.notifications_bt).setOnClickListener {
            val args = Bundle()
            // The notifications screen gets its title through INFO_THEME.
            args.putString("INFO_THEME", getString(R.string.notifications))
            val fragment = NotificationsHistory()
            fragment.arguments = args
            performTransaction(fragment)
        }
        findViewById<View>(R.id.more_bt).setOnClickListener { performTransaction(More()) }
    }

    /**
     * Shows the fragment in main_container; back returns to the previous screen.
     */
    fun performTransaction(fragment: Fragment) {
        // The first MainMenu from onCreate is not on the back stack, so back from it leaves the
        // activity instead of emptying main_container.
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * For screens that are their own activity rather than a fragment in main_container.
     */
    fun startNewIntent(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    fun startUserProfileFrag() {
        performTransaction(UserProfile())
    }
}
