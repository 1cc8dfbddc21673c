/*
 * Fragment that shows the notification history in a swipe-to-refresh list with an empty view.
 * onCreateView builds the adapter over an empty list and calls update once at start and again on
 * every swipe. update shows a cancellable progress dialog and fetches the history from the back
 * office. If the fragment is still attached when the reply arrives, it sorts the result newest
 * first and hands it to the adapter.
 */
package pt.aldalor.suma.notifications

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.ArrayList
import java.util.Collections

import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma._libraries.RecyclerViewEmptySupport
import pt.aldalor.suma._libraries.SwipeRefreshCustom

class NotificationsHistory : Fragment() {


    private var swipe: SwipeRefreshCustom? = null
    private var simpleAdapter: HistoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without a container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.notifications_history, container, false)

        // Requires an arguments bundle; the theme string is passed to the navigation bar.
        val theme = arguments!!.getString("INFO_THEME")
        Utils.navigationBar(view, theme, activity!!)

        swipe = view!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        val list = ArrayList<NotificationObj>()
        simpleAdapter = HistoryAdapter(activity!!,list)
        val recyclerView = view.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = simpleAdapter
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view))
        swipe!!.setOnRefreshListener { update(recyclerView) }
        update(recyclerView)
        return view
    }


    private fun update(recyclerView: RecyclerViewEmptySupport) {
        val progress = ProgressDialog(activity)
        progress.isIndeterminate = true
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false)
        progress.show();
        progress.setContentView(R.layout.wait);
        // Cancelling the wait dialog also leaves the screen through back navigation.
        progress.setOnCancelListener(DialogInterface.OnCancelListener { progress.dismiss();activity!!.onBackPressed() })
        App.instance.backOffice.getNotificationHistory(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The reply can arrive after the fragment is detached, and in that case it is
                // ignored.
                if (isAdded) {
                    swipe!!.isRefreshing = false
                    progress.dismiss()
                    if (response is List<*>) {
                        val list = response as MutableList<NotificationObj>
                        // newest first
                        Collections.sort(list) { o1, o2 -> if (o2.timeInMillis < o1.timeInMillis) -1 else if (o2.timeInMillis == o1.timeInMillis) 0 else 1 }
                        val viewAdapter = recyclerView.adapter as HistoryAdapter
                        viewAdapter.setItems(list)
                    }
                }
            }
        })
    }

}
