// Stand-in for the STOMP server the app's clients connect to: an in-memory broker in this process.
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import io.reactivex.functions.Consumer;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * Delivers each message published to a destination (by a client's send() or by the server side,
 * e.g. a test, through publish()) to every subscription on that destination whose client is
 * connected, in subscription order.
 */
public final class StompBroker {

    static final class Subscription {
        final StompClient client;
        final String destination;
        final Consumer<StompMessage> receiver;

        Subscription(StompClient client, String destination, Consumer<StompMessage> receiver) {
            this.client = client;
            this.destination = destination;
            this.receiver = receiver;
        }

        void cancel() {
            synchronized (SUBSCRIPTIONS) {
                SUBSCRIPTIONS.remove(this);
            }
        }
    }

    private static final List<Subscription> SUBSCRIPTIONS = new ArrayList<>();
    private static final List<StompClient> CLIENTS = new ArrayList<>();

    private StompBroker() {
    }

    static Subscription subscribe(StompClient client, String destination, Consumer<StompMessage> receiver) {
        Subscription subscription = new Subscription(client, destination, receiver);
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.add(subscription);
        }
        return subscription;
    }

    static void connected(StompClient client) {
        synchronized (SUBSCRIPTIONS) {
            if (!CLIENTS.contains(client)) CLIENTS.add(client);
        }
    }

    static void unsubscribeAll(StompClient client) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.removeIf(s -> s.client == client);
            CLIENTS.remove(client);
        }
    }

    /** The server ends the connection of each connected client that [which] picks; returns how many. */
    public static int close(Predicate<StompClient> which) {
        List<StompClient> closing = new ArrayList<>();
        synchronized (SUBSCRIPTIONS) {
            for (StompClient c : CLIENTS) {
                if (which.test(c)) closing.add(c);
            }
        }
        closing.forEach(StompClient::disconnect);
        return closing.size();
    }

    /** Publishes a MESSAGE frame to a destination; returns how many subscriptions received it. */
    public static int publish(String destination, String payload) {
        return publish(destination, payload, Collections.emptyList());
    }

    /** Publishes with extra headers (a client's send carries its CONNECT headers, so the server knows who sent it). */
    public static int publish(String destination, String payload, List<StompHeader> headers) {
        List<Subscription> targets = new ArrayList<>();
        synchronized (SUBSCRIPTIONS) {
            for (Subscription s : SUBSCRIPTIONS) {
                if (s.destination.equals(destination) && s.client.isConnected()) targets.add(s);
            }
        }
        for (Subscription s : targets) {
            List<StompHeader> frameHeaders = new ArrayList<>(headers);
            frameHeaders.add(new StompHeader(StompHeader.DESTINATION, destination));
            // The frame carries only the sender's headers and the destination, not the
            // subscription and message-id headers that STOMP requires of MESSAGE frames.
            StompMessage message = new StompMessage("MESSAGE", frameHeaders, payload);
            try {
                // Delivery is synchronous on the publisher's thread, so a receiver's exception
                // reaches the publisher as a RuntimeException and skips the later subscriptions,
                // which a real server would never do.
                s.receiver.accept(message);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return targets.size();
    }
}
