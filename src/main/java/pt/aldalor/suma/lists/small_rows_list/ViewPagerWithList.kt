package pt.aldalor.suma.lists.small_rows_list

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class ViewPagerWithList : Fragment()
