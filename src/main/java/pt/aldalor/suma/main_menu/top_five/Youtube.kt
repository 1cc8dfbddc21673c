package pt.aldalor.suma.main_menu.top_five

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class Youtube : Fragment()
