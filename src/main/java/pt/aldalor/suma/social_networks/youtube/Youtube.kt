/*
 * Starts from a first page already fetched by whoever opened it, passed in as the VIDEOS and
 * NEXT_PAGE_TOKEN arguments, and then extends that list itself. At the end of the list, the scroll
 * listener starts a FetchVideos with this fragment as callback and nextPageToken as its page.
 * postExecuteMethod appends the reply, stores the next token and redraws. loading gates the two:
 * it is set before a fetch and cleared only in postExecuteMethod.
 */
package pt.aldalor.suma.social_networks.youtube

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide

import pt.aldalor.backend.services.BackOffice
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The channel's videos (argument VIDEOS) under the navigation bar titled INFO_THEME. When the list
 * reaches its end and there is a NEXT_PAGE_TOKEN, the next page is fetched and appended. A tap
 * opens the video in YoutubeDetail.
 */
class Youtube : Fragment(), IYoutube {

    /**
     * Filled once in onCreate, so a rebuilt view keeps every page loaded so far.
     */
    private val videos = ArrayList<VideoItem>()
    private var nextPageToken: String? = null
    private var loading = false
    /**
     * Kept so that postExecuteMethod, which runs outside onCreateView, can redraw the list.
     */
    private var adapter: BaseAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        videos.addAll(arguments!!.getSerializable("VIDEOS") as ArrayList<VideoItem>)
        nextPageToken = arguments!!.getString("NEXT_PAGE_TOKEN")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.youtube_list, container, false)
        val theme = arguments!!.getString("INFO_THEME")
        Utils.navigationBar(view, theme, activity!!)

        val listView = view.findViewById<ListView>(R.id.videos)
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = videos.size

            override fun getItem(position: Int): Any = videos[position]

            // Videos have no numeric id, so the position serves.
            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: inflater.inflate(R.layout.listview_item_blue_youtube, parent, false)
                val video = videos[position]
                row.findViewById<TextView>(R.id.title).text = video.title
                // The date is reformatted from BackOffice.dateFormat to dateAndTimeFormat; a date
                // that does not parse, or is null, is shown as it came.
                row.findViewById<TextView>(R.id.date).text = try {
                    BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(video.date))
                } catch (e: Exception) {
                    video.date
                }
                row.findViewById<View>(R.id.subtitle).visibility = View.GONE
                Glide.with(this@Youtube).load(video.thumbnail).into(row.findViewById<ImageView>(R.id.image))
                return row
            }
        }
        this.adapter = adapter
        listView.adapter = adapter
        // The detail screen gets the tapped video's id and the same theme.
        listView.setOnItemClickListener { _, _, position, _ ->
            val args = Bundle()
            args.putString("VIDEOID", videos[position].id)
            args.putString("INFO_THEME", theme)
            val fragment = YoutubeDetail()
            fragment.arguments = args
            (activity as MainActivity).performTransaction(fragment)
        }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fires while the last row is visible. A null token means the last page is in, and
                // loading blocks repeats while a fetch runs. When a fetch fails, FetchVideos only
                // toasts and postExecuteMethod is not called, so loading stays set and this view
                // asks for no further page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && nextPageToken != null && !loading) {
                    loading = true
                    // The channel id comes from preferences, not from the arguments; IS_CHANNEL
                    // only travels back through postExecuteMethod, which does not read it here.
                    val fetch = FetchVideos(this@Youtube, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), arguments!!.getBoolean("IS_CHANNEL"))
                    fetch.pageToken = nextPageToken
                    fetch.execute()
                }
            }
        })
        return view
    }

    /**
     * The next page, appended to the list.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // A reply after the fragment was removed is dropped without touching the list or loading.
        if (isAdded) {
            loading = false
            this.videos.addAll(videos)
            this.nextPageToken = nextPageToken
            adapter?.notifyDataSetChanged()
        }
    }
}
