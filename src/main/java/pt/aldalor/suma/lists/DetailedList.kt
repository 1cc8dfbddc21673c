package pt.aldalor.suma.lists

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class DetailedList : Fragment()
