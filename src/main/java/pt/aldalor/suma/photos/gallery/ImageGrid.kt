package pt.aldalor.suma.photos.gallery

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * A grid of the images of the stored "Selfies" infos (their downloaded file when there is one,
 * else their link). The infos of that theme are fetched again on opening, and the grid is
 * refilled when they arrive.
 */
class ImageGrid : Fragment() {

    private var selfies: List<InfoItem> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.image_grid, container, false)
        Utils.navigationBar(view, getString(R.string.gallery), activity!!)

        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = selfies.size

            override fun getItem(position: Int): Any = selfies[position]

            override fun getItemId(position: Int): Long = selfies[position].id.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val imageView = convertView as ImageView? ?: ImageView(activity)
                // A fixed size, so that Glide need not wait for a layout of the cell.
                imageView.layoutParams = AbsListView.LayoutParams(Utils.dpToPx(110, activity), Utils.dpToPx(110, activity))
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                Utils.fillImageView(this@ImageGrid, imageView, selfies[position], false, true, false)
                return imageView
            }
        }
        view.findViewById<GridView>(R.id.grid).adapter = adapter
        selfies = App.instance.database.getInfos(SELFIES_THEME)

        if (Utils.isOnline(activity!!)) {
            App.instance.backOffice.getInfos(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded && response == null) {
                        selfies = App.instance.database.getInfos(SELFIES_THEME)
                        adapter.notifyDataSetChanged()
                    }
                }
            }, SELFIES_THEME, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
        return view
    }

    companion object {
        const val SELFIES_THEME = "Selfies"
    }
}
