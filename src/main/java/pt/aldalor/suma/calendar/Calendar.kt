/*
 * Shows a list of calendar items and lets the user add each one to the device calendar or remove
 * it again. A factory builds the fragment with the item list and blanks repeated start hours.
 * onCreateView wraps that list, or the copy restored from saved state, in an adapter. For each row
 * the adapter formats dates and passes the icon to setCreateEventOnClick, which checks through the
 * calendar provider whether a recorded event still exists. Clicking the icon inserts or deletes
 * the event and saves calendarEventId to the database; clicking a row opens a detail fragment.
 */
package pt.aldalor.suma.calendar

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.suma.App
import pt.aldalor.suma.CALENDAR_PERMISSIONS
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

class Calendar : ListFragment() {

    /**
     * Set by newInstance through setArrayList, or restored from the saved "ITEMS" entry.
     * onCreateView dereferences it with !!, so a fragment created without newInstance and without
     * saved state throws there.
     */
    private var listCalendar: ArrayList<CalendarItem>? = null
    private var activity: Activity? = null
    var date: String? = null
    /**
     * Passed on to the detail fragment. The first newInstance sets it to the empty string.
     */
    private var theme: String? = null
    private var cor = "#2E3092"

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so onCreateView can restore the list after the process is killed. The items go in
        // as Parcelables, so their blanked start hours are kept as they are.
        outState.putParcelableArrayList("ITEMS", listCalendar)
        super.onSaveInstanceState(outState)
    }

    /**
     * Verify if the hours are equals and don't show same hours
     */
    private fun setArrayList(myAgenda: ArrayList<CalendarItem>) {
        listCalendar = myAgenda

        // Example: start hours "10:00", "10:00", "11:00", "11:00" become "10:00", "", "11:00", "".
        // lastTime only moves on a new value, so a run of any length keeps just its first hour.
        // Items are changed in place, so the caller's list shows the blanks too. Lists of zero or
        // one item are left alone.
        if (listCalendar!!.size > 1) {
            var lastTime = listCalendar!![0].startHour
            for (i in 1 until listCalendar!!.size) {
                val item = listCalendar!![i]
                if (item.startHour == lastTime) {
                    item.startHour = ""
                } else {
                    lastTime = item.startHour
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Returns no view when there is no container to inflate into.
        val v = container?.let { inflater.inflate(R.layout.listview_default, it, false) } ?: return null

        activity = getActivity()

        //Restore the list in case the App got killed
        if (savedInstanceState != null) {
            listCalendar = savedInstanceState.getParcelableArrayList("ITEMS")
        }
        // The adapter holds the same list object as the fragment, so calendarEventId changes made
        // by the click handlers are seen by both.
        listAdapter = OrderAdapter(activity!!, listCalendar!!)

        v.findViewById<View>(R.id.toolbar).visibility = View.GONE
        v.findViewById<View>(R.id.swipe_container).isEnabled = false

        return v
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val args = Bundle()
        // position indexes listCalendar directly; this matches the adapter, which reads the same
        // list, and no header views are added.
        args.putInt("id", listCalendar!![position].id)
        args.putString("theme", theme)

        val detail = CalendarDetailFragment()
        detail.arguments = args

        (getActivity() as MainActivity).performTransaction(detail)
    }

    /**
     * Handles the result of the READ & WRITE CALENDAR request
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If the calendar permission request is refused, shows a message and opens the app's
        // settings screen.
        if (requestCode == CALENDAR_PERMISSIONS && !Utils.checkGrantedPermissions(grantResults)) {
            Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(getActivity())
        }
    }

    inner class OrderAdapter(private val context: Context, private val listCalendar: ArrayList<CalendarItem>)
        : BaseAdapter() {

        /**
         * sdfOrigin parses the stored startDate, e.g. "05 Mar 2024" in the default locale; sdfDays
         * turns it into a short weekday and day such as "Tue 05"; sdfHours formats the end time.
         */
        private val sdfOrigin = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        private val sdfDays = SimpleDateFormat("EE dd", Locale.getDefault())
        private val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getItem(position: Int): CalendarItem {
            return listCalendar[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Reuses the recycled row when one is given and inflates a new one otherwise.
            val v = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.calendar_listview_item, parent, false)


            val days = v.findViewById<View>(R.id.day) as TextView
            val hours = v.findViewById<View>(R.id.hours) as TextView
            val likes = v.findViewById<View>(R.id.likes) as TextView
            val title = v.findViewById<View>(R.id.title) as TextView
            val location = v.findViewById<View>(R.id.location) as TextView
            val calendar = v.findViewById<View>(R.id.addToGoogleCalendar) as ImageView

            //Get the object
            val item = listCalendar[position]
            // The start hour is the possibly blanked string, so a repeated hour shows as " -
            // 11:30". The end time is formatted from endTimeInMillis in the default time zone.
            hours.text = item.startHour + " - " + sdfHours.format(Date(item.endTimeInMillis))
            title.text = item.title
            likes.text = item.likes.toString()

            val calendario = item.startDate
            //days variable is the name of the day
            if (!calendario.isNullOrEmpty()) {
                // Only set when startDate is non-empty. The text must match the day-month-year
                // pattern of sdfOrigin in the default locale, or parse fails.
                days.text = sdfDays.format(sdfOrigin.parse(calendario))
            }

            location.text = item.location
            location.visibility = View.VISIBLE

            //Color depends on the type
            v.findViewById<LinearLayout>(R.id.backrow).setBackgroundColor(Utils.getColor(item.tag, activity!!))

            // Icon state and click listener are bound on every getView, so recycled rows get the
            // current item.
            setCreateEventOnClick(calendar, item)
            return v
        }
    }

    /**
     * With a recorded event id and the permission granted, the provider is asked whether the event
     * still exists. If it does not, the id is reset to 0 and saved. Without the permission, the
     * icon only reflects the stored id.
     */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {

        val beginTimeInMillis = item.beginTimeInMillis
        val endTimeInMillis = item.endTimeInMillis

        // it was saved in the db as added to calendar
        if (item.calendarEventId != 0 && Utils.checkCalendarPermissions(this)) {
            // Runs a provider query for each bound row that has an event id.
            if (checkIfEventExistsInCalendar(beginTimeInMillis, endTimeInMillis, item.title)) {
                calendar.setImageResource(R.drawable.calendar_act)
            } else {
                calendar.setImageResource(R.drawable.calendar)
                item.calendarEventId = 0
                try {
                    saveCalendarEventId(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        } else {
            if (item.calendarEventId != 0) {
                calendar.setImageResource(R.drawable.calendar_act)
            } else calendar.setImageResource(R.drawable.calendar)
        }

        calendar.setOnClickListener {
            // Clicks do nothing unless Utils.checkCalendarPermissions returns true.
            if (Utils.checkCalendarPermissions(this@Calendar)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Stores only the item's calendarEventId: the list's items carry the blanked start hours of
     * setArrayList, which stay out of the database.
     */
    private fun saveCalendarEventId(item: CalendarItem) {
        // Updates the row matched by item.id. An SQLException reaches the caller, which only
        // prints it.
        val update = App.instance.database.calendarDao.updateBuilder()
        update.updateColumnValue("calendarEventId", SelectArg(item.calendarEventId))
        update.where().eq("id", SelectArg(item.id))
        update.update()
    }

    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {

        val cr = getActivity()!!.contentResolver

        // remove from calendar
        if (item.calendarEventId != 0) {

            val deleteUri: Uri?
            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong())
            // Deletes by the stored event id. If no row is deleted, the id, icon and database
            // entry are left unchanged.
            val rows = cr.delete(deleteUri, null, null)
            if (rows > 0) {
                item.calendarEventId = 0
                Toast.makeText(getActivity(), getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.calendar)

                try {
                    saveCalendarEventId(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
            // add to calendar
        } else {
            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            if (item.location != null)
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            // Picks a calendar among those of Google accounts; getPrimaryCalendarId gives 0 when
            // none qualifies.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))

            val timeZone = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)

            val permissionCheck = ActivityCompat.checkSelfPermission(getActivity()!!,
                    Manifest.permission.WRITE_CALENDAR)

            // WRITE_CALENDAR is checked again here. If it is not granted, nothing is inserted and
            // no message is shown.
            if (PackageManager.PERMISSION_GRANTED == permissionCheck) {
                val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
                // The new event id is the last path segment of the returned URI. It is stored as
                // an Int. A refused insert (no calendar to put it in) returns no URI: id 0.
                val eventID = if (uri == null) 0L else java.lang.Long.parseLong(uri.lastPathSegment)

                if (eventID != 0L) {
                    item.calendarEventId = eventID.toInt()
                    Toast.makeText(getActivity(), getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar_act)

                    try {
                        saveCalendarEventId(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Column indexes follow the cols of queryingCalendar: 0 _ID, 1 ACCOUNT_NAME, 3 OWNER_ACCOUNT,
     * 4 IS_PRIMARY. It returns the first calendar whose IS_PRIMARY is "1". If IS_PRIMARY is null,
     * it takes the first calendar whose account name equals its owner account. A row with
     * IS_PRIMARY "0" is skipped. A null cursor throws at !!; the exception is caught and 0 is
     * returned. The finally block closes the cursor on every path.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0)
                } else if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0)
                }
            }
            cur.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }

        return 0
    }

    private fun queryingCalendar(): Cursor? {
        val cr = getActivity()!!.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        val am = AccountManager.get(getActivity())
        // The account names are only logged; the query below filters on account type alone.
        val accounts = am.getAccountsByType("com.google") // Get all registered Google Account
        val gmailAccounts = arrayOfNulls<String>(accounts.size)
        for (i in gmailAccounts.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            gmailAccounts[i] = accounts[i].name
        }
        val selection = "((account_type = ?))"
        val selectionArgs = arrayOf("com.google")
        val cols = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.IS_PRIMARY)

        return cr.query(uri!!, cols, selection, selectionArgs, null)
    }


    private fun checkIfEventExistsInCalendar(beginTimeInMillis: Long, endTimeInMillis: Long, title: String): Boolean {
        val INSTANCE_PROJECTION = arrayOf(
                CalendarContract.Instances._ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_ID)
        // Returns instances between beginTimeInMillis and endTimeInMillis that match title used as
        // a search string. Any match counts as the event existing.
        val cur = CalendarContract.Instances.query(getActivity()!!.contentResolver, INSTANCE_PROJECTION, beginTimeInMillis, endTimeInMillis, title)

        // use closes the cursor after counting.
        return cur.use { it.count > 0 }
    }

    companion object {

        /**
         * Leaves cor at its default colour and sets theme to the empty string.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {
            val myFragment = Calendar()
            myFragment.setArrayList(myAgenda)
            myFragment.theme = ""
            myFragment.date = date
            return myFragment
        }

        /**
         * Same as the other factory, but it also sets the theme and replaces cor with the given
         * colour.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?, color: String): Calendar {
            val myFragment = Calendar()
            myFragment.setArrayList(myAgenda)
            myFragment.date = date
            myFragment.theme = theme
            myFragment.cor = color
            return myFragment
        }
    }
}
