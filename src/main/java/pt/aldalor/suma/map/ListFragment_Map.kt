/*
 * Shows a list of Item entries that can be filtered and, after the user confirms a tapped entry,
 * stores that entry's tag in preferences and opens Maps. The list is handed over by reference
 * through newInstance, not through fragment arguments. It survives recreation only through the
 * saved-state bundle under "ITEMS" and "SUBCATEGORY". onCreateView wraps the list in OrderAdapter,
 * which serves rows from a filtered view of it. DirectoryFilter rebuilds that view by matching
 * titles while ignoring case and accents, and clicks read the selected item from it.
 */
package pt.aldalor.suma.map

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListView
import android.widget.TextView
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

class ListFragment_Map : ListFragment() {

    private var activity: MainActivity? = null

    var subcategory: String? = null

    /**
     * Every element is cast to Item by the adapter, the filter and onSaveInstanceState, so the
     * list is expected to hold only Item objects.
     */
    private var items: MutableList<*>? = null

    private fun setArrayItemInfo(itemInfo: ArrayList<*>) {
        items = itemInfo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the items as parcelables lets a system-recreated instance read them back in
        // onCreateView; a null list is saved as null and later becomes an empty list.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<Item>?)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState);
    }


    companion object {
        /**
         * The list is not copied, so the fragment and its adapter share the caller's list object.
         */
        fun newInstance(itemInfo: ArrayList<*>): ListFragment_Map {
            val p = ListFragment_Map()
            p.setArrayItemInfo(itemInfo)

            return p
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is nothing to attach to, so no view is inflated and the adapter
        // is never set.
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.listview, container, false)
        activity = getActivity() as MainActivity

        // intialize list items
        if (savedInstanceState != null) {
            // A recreated instance starts with both fields null, so the restored values fill them
            // here before the adapter is built.
            items = savedInstanceState.getParcelableArrayList<Item>("ITEMS")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // A fragment recreated by the system through the no-argument constructor never passes
        // through newInstance, so it takes its items from the saved state, else an empty list.
        if (items == null) items = ArrayList<Item>()


        Log.d("LISTA", "SIze: " + items!!.size)

        // activity was just assigned from the host, and that cast throws if the host is not a
        // MainActivity.
        listAdapter = OrderAdapter(activity!!, items!!)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Transparent dividers 5 dp high leave gaps between the rows, and they are applied before
        // super runs.
        listView.divider = ColorDrawable(Color.TRANSPARENT)
        listView.setDividerHeight(Utils.dpToPx(5, getActivity()));
        listView.setScrollContainer(false);
        super.onActivityCreated(savedInstanceState)
    }


    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {

        super.onListItemClick(l, v, position, id)
        // get selected items
        // The item comes from the adapter, so position indexes the filtered list rather than
        // items.
        val selectedValue = listView.adapter.getItem(position) as Item
        val ctx = context

        val alertDialog = AlertDialog.Builder(ctx!!)
        alertDialog.setTitle(getString(R.string.confirmation))
        alertDialog.setMessage(getString(R.string.locationIs) + " " + selectedValue.tag)
        alertDialog.setPositiveButton(resources.getString(R.string.confirm), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Each preference is committed synchronously in its own edit: the tag goes under
                // "concelho_name" and the "concelho" flag is set to false.
                App.instance.preferences!!.edit().putString("concelho_name", selectedValue.tag).commit()
                App.instance.preferences!!.edit().putBoolean("concelho", false).commit()

                // A dialog click can arrive after state was saved; this avoids the exception, but
                // the replacement may be lost on restore. Back returns to the area list.
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.main_container, Maps()).addToBackStack(null).commitAllowingStateLoss()
            }
        })
        alertDialog.setNegativeButton(R.string.cancelar, null)
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
        alertDialog.show()
    }

    //custom adapter to add filtering of the place list
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: MutableList<*>) : BaseAdapter(), Filterable {
        /**
         * Rows are read from this list; it starts as the full list and publishResults replaces it
         * with each filter result.
         */
        private var itemsAdaptorFiltered: MutableList<*>? = null
        private var directoryFilter: DirectoryFilter? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading the property calls getFilter, so the DirectoryFilter is created up front and
            // the returned value is discarded.
            filter
        }


        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            // The filter is created once per adapter and reused by every later call.
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter as Filter
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val mView = convertView ?: LayoutInflater.from(context).inflate(R.layout.listview_item_council, parent, false)
            // Each row needs a non-null item, because the next steps dereference it with !!.
            val item = getItem(position) as Item?

            val titleView = mView.findViewById<TextView>(R.id.title)
            titleView.setText(item!!.tag)

            val logo_council_bt = mView.findViewById<Button>(R.id.logo_council_bt)

            if(item.tag!=null)
                // The button shows the first character of the tag as a letter badge.
                logo_council_bt.text = item.tag!!.get(0).toString()
            // Colours follow the position in the filtered list, so rows 0 and 2 are yellow and
            // rows 1 and 3 pink, and an item can change colour after filtering.
            if (position % 2 == 0) {
                logo_council_bt.setBackgroundTintList(resources.getColorStateList(R.color.yellowsuma))
            } else {
                logo_council_bt.setBackgroundTintList(resources.getColorStateList(R.color.pinksuma))
            }
            return mView
        }

        private inner class DirectoryFilter : android.widget.Filter() {
            /**
             * After NFD decomposition, accents become separate combining marks; this pattern
             * matches runs of them so they can be removed.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")


            /**
             * Both strings lose their accents and are lowercased before the substring test, so
             * "Évora" becomes "evora" and matches the needle "ÉVO", which becomes "evo".
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val haystackLowercase = removeAccents(haystack).toLowerCase()
                val needleLowercase = removeAccents(needle).toLowerCase()
                return haystackLowercase.contains(needleLowercase)
            }

            internal fun removeAccents(string: String): String {
                val normalized = Normalizer.normalize(string, Normalizer.Form.NFD)
                return ACCENTS_PATTERN.matcher(normalized).replaceAll("")
            }

            override fun performFiltering(constraint: CharSequence?): android.widget.Filter.FilterResults {
                val newFilterResults = android.widget.Filter.FilterResults()
                val collator = Collator.getInstance()
                collator.setStrength(Collator.PRIMARY)

                // Matching uses each item's title, although rows display its tag; a null or empty
                // constraint returns the original list itself rather than a copy.
                if (constraint != null && constraint.length > 0) {
                    val newItemsFilter: ArrayList<Any?> = ArrayList()

                    for (i in itemsAdaptor) {
                        // Each item must have a non-null title, or the !! throws while filtering.
                        val title = (i as Item).title!!

                         if (containsIgnoreCaseAndAccents(title, constraint.toString())) { // filter text pattern to place name
                            newItemsFilter.add(i)
                        }
                    }
                    newFilterResults.count = newItemsFilter.size
                    newFilterResults.values = newItemsFilter
                } else { // else return all the elements
                    newFilterResults.count = itemsAdaptor.size
                    newFilterResults.values = itemsAdaptor
                }

                return newFilterResults
            }

            override fun publishResults(constraint: CharSequence, filterResults: android.widget.Filter.FilterResults) {
                // Filter delivers results on the UI thread; the new list replaces the rows and the
                // redraw makes getCount and getItem read from it.
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }
}
