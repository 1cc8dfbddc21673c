package pt.aldalor.suma.calendar

import pt.aldalor.suma.lists.small_rows_list.DetailFragment

/**
 * Placeholder: completed by its own issue.
 */
class CalendarDetailFragment : DetailFragment()
