package events

/** A value handed on once, such as the notes of a live session that have just been downloaded. */
class Event<out T>(val content: T)
