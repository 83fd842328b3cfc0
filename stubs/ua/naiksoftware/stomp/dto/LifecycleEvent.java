// Stand-in for the STOMP client library (ua.naiksoftware.stomp): a change of a client's connection.
package ua.naiksoftware.stomp.dto;

public class LifecycleEvent {

    public enum Type { OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT }

    /**
     * The library's event also carries an exception and message for failures; this stub keeps only
     * the type.
     */
    private final Type type;

    public LifecycleEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
