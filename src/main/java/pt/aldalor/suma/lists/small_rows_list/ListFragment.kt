/*
 * Shows a list of items and opens a detail screen for the tapped one. The factory methods set the
 * items, theme and subcategory through private setters; onSaveInstanceState and onCreateView save
 * and restore those three values. onCreateView picks HighlightsAdapter when the theme equals the
 * highlights label and OrderAdapter for any other non-null theme. When the build flag is on and
 * the theme is CONTACTS_THEME, a search box feeds OrderAdapter's filter, which matches titles
 * while ignoring case and accents. A tapped row opens YoutubeDetail or a DetailFragment subclass
 * through MainActivity.performTransaction.
 */
package pt.aldalor.suma.lists.small_rows_list

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.suma.BuildConfig
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.calendar.CalendarDetailFragment
import pt.aldalor.suma.main_menu.CONTACTS_THEME
import pt.aldalor.suma.main_menu.NEWS_THEME
import pt.aldalor.suma.main_menu.YOUTUBE_THEME
import pt.aldalor.suma.social_networks.youtube.YoutubeDetail

class ListFragment : android.support.v4.app.ListFragment() {
   
    /**
     * Set in onCreateView and used by the adapters and by onListItemClick, so it is null until the
     * view has been created.
     */
    private var activity:MainActivity? = null
    /**
     * Untyped list; the adapters and onListItemClick cast each element to Item.
     */
    private var items:List<*>? = null
    private var theme:String? = null
    private var editText:EditText? = null
    /**
     * Restored from saved state together with items and theme.
     */
    var subcategory:String? = null

    private fun setArrayItemInfo(itemInfo:ArrayList<*>?) {
        items = itemInfo
    }

    private fun setTheme(theme:String){
        this.theme = theme
    }

    /**
     * Items are stored as a parcelable list, so every element must implement Parcelable or the
     * bundle write fails. They are read back in onCreateView with theme and subcategory.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        @Suppress("UNCHECKED_CAST")
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)

        super.onSaveInstanceState(outState)
    }

    private fun setSubCategory(subcategory:String?){
        this.subcategory = subcategory
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // without a container there is nothing to attach the list to
        if (container == null) {
            return null
        }

        val rootView  = inflater.inflate(R.layout.listview, container, false)
        activity = getActivity() as MainActivity

        if(savedInstanceState != null){
            // Items, theme and subcategory are set through setters, not arguments, so after
            // recreation they come back only from this saved state.
            items = savedInstanceState!!.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState!!.getString("THEME")
            subcategory = savedInstanceState!!.getString("SUBCATEGORY")

        }

        // An empty list stands in for null, so the size log and the adapters work on a fragment
        // recreated without saved items; the list then shows zero rows.
        if(items == null) items = ArrayList<Any>()

        Log.d("LISTA", "SIze: "+items!!.size)

        // With a null theme no adapter is set. The highlights check compares against a string
        // resource, not a constant.
        if(theme != null){
            if(theme == getString(R.string.highlights_label) ){
                this.listAdapter = HighlightsAdapter(activity!!, items!!)

            } else this.listAdapter = OrderAdapter(activity!!, items!!)
        }

        val ll = rootView.findViewById<LinearLayout>(R.id.search_layout) as LinearLayout
        // When the search box stays hidden, editText remains null, and onListItemClick relies on
        // that to skip hiding the keyboard.
        if(BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == CONTACTS_THEME){
            ll.visibility = View.VISIBLE
            editText = rootView.findViewById<EditText>(R.id.inputSearch)
            editText!!.addTextChangedListener(object : TextWatcher {
                // Every text change starts a new filter pass; Filter runs performFiltering on a
                // worker thread and publishResults on the UI thread.
                override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                    (this@ListFragment.listView.adapter as OrderAdapter).getFilter().filter(cs.toString())
                }

                override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int,
                                               after: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                }
            })
        }
        else {
            ll.visibility = View.GONE
        }

        return rootView
    }

    /**
     * Divider spacing depends on the theme and is set before super runs. The two literal themes
     * get a 5 dp divider, and "Oradores" also makes it transparent. The highlights theme keeps the
     * default divider, and every other theme gets zero height.
     */
    override fun onActivityCreated(savedInstanceState:Bundle?) {
        if(theme == "Classificação"){
            this.listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if(theme == "Oradores"){
            this.listView.divider = ColorDrawable(0x00000000)
            this.listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if(theme != getString(R.string.highlights_label)){
            this.listView.dividerHeight = 0
        }
        // Marks the list as not a scrollable container, so the window does not count it when
        // deciding between resizing and panning for the soft keyboard.
        this.listView.setScrollContainer(false);

        super.onActivityCreated(savedInstanceState)
    }


    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        
        // hide the keyboard if the search field exists
        if(editText != null) {
            val imm = getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        // The id and title go into this bundle under "id" and "theme" for the detail fragments.
        val bundle = Bundle()
        // Reads from the adapter's current rows, so after filtering the position maps to the
        // filtered item, not the original list.
        val info = listView.adapter.getItem(position) as Item
        bundle.putInt("id", info.id)
        bundle.putString("theme", info.title)

        // The YouTube branch pulls the video id from the item link and sends it with the theme in
        // a separate bundle; the id/title bundle is not used on this path.
        if(theme == YOUTUBE_THEME){
            val videoId = Utils.getYoutubeIdFrom(info.link)
            val yDetail = YoutubeDetail()
            val bundle = Bundle()
            bundle.putString("VIDEOID", videoId)
            bundle.putString("INFO_THEME", theme)
            yDetail.arguments = bundle
            (getActivity() as MainActivity).performTransaction(yDetail)
        } else {
            // CalendarItem opens CalendarDetailFragment and any other Item opens
            // InfoDetailFragment; both take the same bundle.
            val fragment:DetailFragment
            if(info is CalendarItem) fragment = CalendarDetailFragment()
            else fragment = InfoDetailFragment()


            fragment.arguments = bundle
            activity!!.performTransaction(fragment)
        }
    }

    /**
     * Serves rows from itemsAdaptorFiltered, which starts as the full list and is replaced by each
     * filter result. itemsAdaptor never changes, so every filter pass starts from all the items.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter(), Filterable {

        private var itemsAdaptorFiltered:List<*>?= itemsAdaptor
        private var directoryFilter: DirectoryFilter? = null

        init {
            // Creates the filter up front; getFilter then returns that same instance on every
            // call.
            getFilter()
        }

        override fun getCount(): Int {
            return if(itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size
            else 0
        }

        override fun getItem(position: Int): Any? {
            return if(itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position]
            else null
        }

        /**
         * The row id is just the position, so it shifts after filtering; the item's own id comes
         * from Item.id in onListItemClick.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var convertView = convertView

            // The layout is chosen only when a row is inflated and recycled rows keep theirs,
            // which works because a fragment's theme does not change while its adapter is showing.
            if (convertView == null) {
                val mInflater = LayoutInflater.from(context)

                if(theme == NEWS_THEME) convertView = mInflater.inflate(R.layout.listview_item_blue, parent, false)
                else if(theme == YOUTUBE_THEME) convertView = mInflater.inflate(R.layout.listview_item_blue_youtube, parent, false)
                else
                    convertView = mInflater.inflate(R.layout.listview_item, parent, false)
            }

            val info = getItem(position) as Item

            // A SQLException while loading the image is only printed, and the row still gets its
            // text.
            try {
                Utils.fillImageView(this@ListFragment, convertView!!.findViewById<ImageView>(R.id.image), info, false, false, false)

            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val titleTextView = convertView!!.findViewById(R.id.title) as TextView
            titleTextView.text = info.title

            val dateTextView = convertView.findViewById(R.id.date) as TextView
            dateTextView.text = info.formatedDate

            // The subtitle comes from the item's stored options under the key "Subtitle". When it
            // is null or empty the view becomes INVISIBLE rather than GONE, so it keeps its space.
            val subtitle = Utils.getValueFrom((info as InfoItem).optionsStored, "Subtitle")

            if(subtitle == null || subtitle!!.length == 0) {
                val descriptionTextView = convertView!!.findViewById(R.id.subtitle) as TextView
                descriptionTextView.visibility = View.INVISIBLE
            } else {
                val descriptionTextView = convertView!!.findViewById(R.id.subtitle) as TextView
                descriptionTextView.text = subtitle
                descriptionTextView.visibility = View.VISIBLE
            }


            if(info is InfoItem){

            }
            else if(info is CalendarItem){

            }

            return convertView
        }

        private inner class DirectoryFilter: Filter() {
            /**
             * Matches the combining marks that NFD decomposition separates from their base
             * letters.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * For example, haystack "José" and needle "jose": NFD turns é into e plus a combining
             * acute, the pattern removes the mark, and lowercasing gives "jose", which contains
             * "jose", so the result is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                var haystack = haystack
                var needle = needle
                haystack = removeAccents(haystack).toLowerCase()
                needle = removeAccents(needle).toLowerCase()

                return haystack.contains(needle)
            }

            internal fun removeAccents(string: String): String {
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFD)).replaceAll("")
            }


            /**
             * A null or empty constraint returns the whole original list. Otherwise each item
             * whose title contains the constraint (ignoring case and accents) is kept in its
             * original order. Because every pass scans itemsAdaptor, deleting characters widens
             * the result again.
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                val collator = Collator.getInstance()
                collator.strength = Collator.PRIMARY

                if (constraint != null && constraint.length > 0) {
                    val nodeFiltered = ArrayList<Any?>()
                    for (node in itemsAdaptor) {
                        if (containsIgnoreCaseAndAccents((node as Item).title!!, constraint.toString())) {
                            nodeFiltered.add(node)
                        }
                    }
                    filterResults.count = nodeFiltered.size
                    filterResults.values = nodeFiltered
                } else {
                    filterResults.count = itemsAdaptor.size
                    filterResults.values = itemsAdaptor
                }
                return filterResults
            }

            /**
             * Swaps in the new rows and notifies the ListView so it redraws with the new count.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>

                notifyDataSetChanged()
            }
        }
    }

    /**
     * Has no filter; itemsAdaptorFiltered always holds the list passed in.
     */
    inner class HighlightsAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter() {

        private var itemsAdaptorFiltered:List<*>?= itemsAdaptor

        override fun getCount(): Int {
            return if(itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size
            else 0
        }

        override fun getItem(position: Int): Any? {
            return if(itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position]
            else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var convertView = convertView

            val info = getItem(position) as Item

            if(convertView == null){
                convertView  = LayoutInflater.from(context).inflate(R.layout.listview_item_highlight, parent, false)
            }

            try {
                Utils.fillImageView(this@ListFragment, convertView!!.findViewById<ImageView>(R.id.image), info, false, false, false)

            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val titleTextView = convertView!!.findViewById(R.id.title) as TextView
            // A recycled row may still carry a hidden title's margin.
            (convertView.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0

            // An InfoItem with isShowTitle false hides the title and adds a 10 dp bottom margin
            // under the date block; every other item shows its title.
            if(info is InfoItem){
                if(!info.isShowTitle){

                    titleTextView.visibility = View.GONE

                    val params = convertView.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
                    params.bottomMargin = Utils.dpToPx(10, this@ListFragment.activity)
                    convertView.findViewById<LinearLayout>(R.id.date_parent).setLayoutParams(params)

                } else {
                    titleTextView.text = info.title
                    titleTextView.visibility = View.VISIBLE
                }
            } else {
                titleTextView.text = info.title
                titleTextView.visibility = View.VISIBLE
            }

            val dateTextView = convertView.findViewById(R.id.date) as TextView
            // The text size is set in pixels from the dimension resource on every bind, so
            // recycled rows always get the same size.
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            dateTextView.text = info.formatedDate


            // The like icon and count appear only for InfoItem and CalendarItem. The heart is
            // filled when Utils.userLikesItem returns true and outlined otherwise.
            val hasLikes = info is InfoItem || info is CalendarItem

            val likesIcon = convertView.findViewById<ImageView>(R.id.likes_icon)
            val numLikes = convertView.findViewById(R.id.likes) as TextView
            if(!hasLikes) {
                likesIcon.visibility = View.GONE
                numLikes.visibility = View.GONE
            } else {
                likesIcon.visibility = View.VISIBLE
                numLikes.visibility = View.VISIBLE

                if(Utils.userLikesItem(info))
                    likesIcon.setImageResource(R.drawable.baseline_favorite_24px)
                else likesIcon.setImageResource(R.drawable.baseline_favorite_border_24px)

                if(info is CalendarItem){
                    numLikes.text = info.likes.toString()
                } else if(info is InfoItem){
                    numLikes.text = info.likes.toString()
                }
            }

            return convertView
        }
    }
    companion object {
        /**
         * The values are set through setters rather than fragment arguments, so after recreation
         * they come back only from the state saved in onSaveInstanceState.
         */
        fun newInstance(itemInfo:ArrayList<*>?, theme:String, subcategory:String?):ListFragment {
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)
            f.setSubCategory(subcategory)
            return f
        }

        /**
         * Same as the overload above, but subcategory stays null.
         */
        fun newInstance(itemInfo:java.util.ArrayList<*>, theme:String):ListFragment {
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)
            return f
        }
    }
}
