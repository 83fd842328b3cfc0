// Stand-in for the Dyte meeting SDK: a plugin (shared app such as a whiteboard) active in the meeting.
package meetingstate

class MeetingPlugin(val id: String, val name: String) {

    /** No plugin runs in the stand-in, so the data goes nowhere. */
    fun sendData(eventName: String, data: Any?) {
    }
}
