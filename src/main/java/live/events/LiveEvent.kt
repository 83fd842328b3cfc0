/*
 * Names the live-class events, each paired with the text label used for it.
 */
package live.events

enum class LiveEvent(val label: String) {
    POLL_CREATE("POLL_CREATE"),
    POLL_ANSWER("POLL_ANSWER"),
    POLL_END("POLL_END"),
    POLL_LEADERBOARD("POLL_LEADERBOARD"),
    LIVE_CLASS_LEADERBOARD("LIVE_CLASS_LEADERBOARD"),
    /**
     * Here and for both private chat entries the label differs from the constant name, so matching
     * by label and by name give different results.
     */
    POLL_ADD_TIME("POLL_TIME_ADD"),
    CLASS_ENDED("CLASS_ENDED"),
    USER_BLOCKED("USER_BLOCKED"),
    USER_UNBLOCKED("USER_UNBLOCKED"),
    CHAT_ENABLED("CHAT_ENABLED"),
    CHAT_DISABLED("CHAT_DISABLED"),
    PRIVATE_CHAT_ENABLED("P_CHAT_ENABLED"),
    PRIVATE_CHAT_DISABLED("P_CHAT_DISABLED"),
    EVENT_STATUS("EVENT_STATUS");

    companion object
}
