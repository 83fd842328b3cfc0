// Stand-in for the STOMP client library (ua.naiksoftware.stomp): clients talk to StompBroker, in this process.
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * A client of the in-memory broker. Topic subscriptions receive the messages published to their
 * destination while the client is connected; send() publishes to a destination and fails when the
 * client is not connected. Heartbeats are kept as settings only (nothing can time out in memory).
 * lifecycle() tells OPENED on connect and CLOSED when the connection ends (disconnect(), or the
 * server closing it through StompBroker.close).
 */
public class StompClient {

    private final String uri;
    private final List<StompHeader> connectHeaders = new ArrayList<>();
    private int clientHeartbeat;
    private int serverHeartbeat;
    private volatile boolean connected;
    private final PublishProcessor<LifecycleEvent> lifecycle = PublishProcessor.create();

    StompClient(String uri) {
        this.uri = uri;
    }

    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    public void connect(List<StompHeader> headers) {
        connectHeaders.clear();
        if (headers != null) connectHeaders.addAll(headers);
        connected = true;
        StompBroker.connected(this);
        // Emitted synchronously inside connect() on a PublishProcessor, so a lifecycle()
        // subscriber added afterwards never sees it; the library opens its socket asynchronously
        // and reports OPENED only once the connection is up.
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public boolean isConnected() {
        return connected;
    }

    public List<StompHeader> getConnectHeaders() {
        return connectHeaders;
    }

    public Flowable<StompMessage> topic(String destinationPath) {
        return Flowable.create(emitter -> {
            StompBroker.Subscription subscription = StompBroker.subscribe(this, destinationPath, emitter::onNext);
            emitter.setCancellable(subscription::cancel);
        }, BackpressureStrategy.BUFFER);
    }

    public Completable send(String destination, String data) {
        return Completable.fromAction(() -> {
            if (!connected) throw new IllegalStateException("Not connected");
            StompBroker.publish(destination, data, connectHeaders);
        });
    }

    public void disconnect() {
        connected = false;
        StompBroker.unsubscribeAll(this);
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
    }
}
