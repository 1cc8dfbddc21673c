package pt.aldalor.suma.lists.small_rows_list

/**
 * Placeholder: completed by its own issue.
 */
class InfoDetailFragment : DetailFragment()
