package pt.aldalor.imageslider.SliderTypes

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * One slide: an image (a file, a link or a drawable id) that reports clicks to its listener.
 */
class BaseSliderView(val context: Context) {

    interface OnSliderClickListener {
        fun onSliderClick(slider: BaseSliderView)
    }

    private var source: Any? = null
    private var centerCrop = true
    private var onSliderClickListener: OnSliderClickListener? = null

    fun image(source: Any): BaseSliderView {
        this.source = source
        return this
    }

    fun setCenterCrop(centerCrop: Boolean) {
        this.centerCrop = centerCrop
    }

    fun setOnSliderClickListener(listener: OnSliderClickListener): BaseSliderView {
        onSliderClickListener = listener
        return this
    }

    /**
     * A new view of the slide, for the slider's pager.
     */
    fun getView(): View {
        val imageView = ImageView(context)
        imageView.scaleType = if (centerCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        Glide.with(context).load(source).apply(RequestOptions()).into(imageView)
        imageView.setOnClickListener { onSliderClickListener?.onSliderClick(this) }
        return imageView
    }
}
