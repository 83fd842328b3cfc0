// Stand-in for the STOMP client library (ua.naiksoftware.stomp): clients talk to StompBroker, in this process.
package ua.naiksoftware.stomp;

/** Makes clients; no socket is opened, every client talks to the in-memory StompBroker. */
public final class Stomp {

    public enum ConnectionProvider { OKHTTP, JWS }

    private Stomp() {
    }

    public static StompClient over(ConnectionProvider connectionProvider, String uri) {
        // The provider is ignored; the real library uses it to choose its WebSocket transport.
        return new StompClient(uri);
    }
}
