/*
 * Shows notifications in a RecyclerView, one row per NotificationObj, and opens a dialog when a
 * row is tapped. The adapter changes the list it was given in place through removeAt and setItems,
 * and notifies the view after each change. Each VH fills the row's text, picks an icon or a stored
 * image by type, and sets a click handler. That handler reports the notification as read, then
 * shows a dialog whose action button depends on type and on contentID or url.
 */
package pt.aldalor.suma.notifications

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The list passed in is mutated directly, so the caller's reference sees every change; activity is
 * kept for starting screens and showing toasts.
 */
class HistoryAdapter(private val activity: Activity, private val items: MutableList<NotificationObj>) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], activity)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun removeAt(position: Int) {
        items.removeAt(position)
        // Signals one removed row after the list shrinks, so later positions shift down by one; an
        // out-of-range position makes removeAt throw.
        notifyItemRemoved(position)
    }

    fun setItems(notificationList: List<NotificationObj>) {
        items.clear()
        items.addAll(notificationList)
        // The whole list is replaced, so every visible row is rebound rather than animated.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): NotificationObj {
        return items[position]
    }

    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notifications_history_item, parent, false)) {

        fun bind(item: NotificationObj, activity: Activity) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.subtitle).text = item.subtitle
            itemView.findViewById<TextView>(R.id.description).text = item.body
            // Type 0 gets an info icon and type 3 a web icon, while types 1 and 2 look up linked
            // content; any other type keeps whatever image the recycled view last showed.
            when (item.type) {
                0 -> itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_info_black_24dp)
                3 -> itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_web_black_24dp)
                1, 2 -> {
                    // Type 2 reads from infoDao and type 1 from calendarDao, both by contentID, on
                    // the thread that binds the row.
                    val linkedItem: Item? = if (item.type == 2) App.instance.database.infoDao.queryForId(item.contentID) else App.instance.database.calendarDao.queryForId(item.contentID)
                    if (linkedItem != null) {
                        val image = App.instance.database.lookupFirstImageFor(linkedItem)
                        if (image != null)
                            // Without a linked item or an image, the image_not_found drawable is
                            // shown instead.
                            Glide.with(itemView).load(image.sourceLink).apply(RequestOptions().centerCrop()).into(itemView.findViewById<ImageView>(R.id.image))
                        else
                            itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)
                    } else
                        itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)

                }
            }
            itemView.findViewById<TextView>(R.id.date).text = item.dateFormatted
            itemView.setOnClickListener {
                App.instance.backOffice.postNotificationReadReport(intArrayOf(item.notificationId))
                val tv = LayoutInflater.from(itemView.context).inflate(R.layout.layout_custom_title_notif, null) as TextView
                tv.text = item.title
                val dialogBuilder = android.support.v7.app.AlertDialog.Builder(itemView.context)
                dialogBuilder.setCustomTitle(tv).setMessage(item.body).setNeutralButton(R.string.ok, null)
                // Type 2 passes the notification's theme, or the notifications string when theme
                // is null, while type 1 passes null as the theme.
                if (item.contentID != null && item.type == 2) {
                    dialogBuilder.setPositiveButton(R.string.see_detail) { _, _ ->
                        val theme = item.theme ?: itemView.context.getString(R.string.notifications)
                        Utils.checkIfNotifIDExistsInBD(activity, "id", item.contentID!!, theme)
                    }
                } else if (item.contentID != null && item.type == 1) {
                    dialogBuilder.setPositiveButton(R.string.see_detail) { _, _ -> Utils.checkIfNotifIDExistsInBD(activity, "id", item.contentID!!, null) }
                } else if (item.type == 3 && Utils.canOpenLink(item.url)) {
                    dialogBuilder.setPositiveButton(R.string.open_link) { _, _ ->
                        val openUrl = item.url!!
                        try {
                            val finalUrl = if (openUrl.startsWith("http://") || openUrl.startsWith("https://")) openUrl else "http://$openUrl"
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(finalUrl)
                            activity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            val toast = Toast.makeText(activity, activity.getString(R.string.no_activity_web), Toast.LENGTH_LONG)
                            toast.show()
                            e.printStackTrace()
                        }
                    }
                }
                dialogBuilder.show()
            }
        }
    }
}
