// Stand-in for the STOMP client library (ua.naiksoftware.stomp): a frame received from the broker.
package ua.naiksoftware.stomp.dto;

import java.util.List;

public class StompMessage {

    private final String stompCommand;
    private final List<StompHeader> stompHeaders;
    private final String payload;

    public StompMessage(String stompCommand, List<StompHeader> stompHeaders, String payload) {
        this.stompCommand = stompCommand;
        this.stompHeaders = stompHeaders;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    /** The value of the frame's header [key], or null. */
    public String findHeader(String key) {
        for (StompHeader header : stompHeaders) {
            if (header.getKey().equals(key)) return header.getValue();
        }
        return null;
    }
}
