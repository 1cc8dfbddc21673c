package pt.aldalor.suma;

/**
 * Build flags. This build ships the contacts search and the networking features.
 */
public final class BuildConfig {
    public static final boolean SEARCH_LISTVIEW_ACTIVE = true;
    public static final boolean HAS_NETWORKING = true;
}
