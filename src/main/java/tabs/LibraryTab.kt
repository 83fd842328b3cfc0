/*
 * valueOf throws IllegalArgumentException on an unknown name, so renaming a constant breaks any
 * sender still using the old one.
 */
package tabs

/**
 * The tab or destination that HomeActivity opens at start, named by the GO_TO_TAB extra
 * (`LibraryTab.valueOf(name)`); senders put one of these names.
 */
enum class LibraryTab {
    STORE,
    LIBRARY,
    LIVE_SESSIONS,
    COMMUNITY,
    COMMUNITY_CHAT,
    BLOGS,
    HELP,
    ABOUT,
    FACEBOOK,
    INSTAGRAM,
    TWITTER,
    ORDER_DETAILS,
    AFFILIATE,
    REFERRERS,
    LOGOUT
}
