package pt.aldalor.suma.main_menu

/**
 * Theme names as the back office and ListFragment know them. BackOffice strips the accents before
 * they reach a request.
 */
const val NEWS_THEME = "Notícias"
const val CONTACTS_THEME = "Contactos"
const val YOUTUBE_THEME = "Youtube"
