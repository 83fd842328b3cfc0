// Stands in for the analytics service behind Segment: no event leaves the device.
package analytics;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The app's Segment client, set up without the service: the app's own write key is not part of
 * this build, and every settings fetch or upload is refused, so events are queued and dropped on
 * the device.
 */
public final class LocalAnalytics extends ConnectionFactory {

    private static boolean installed;

    /** Once per process: Segment keeps one client for the app. */
    public static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        Analytics.setSingletonInstance(new Analytics.Builder(context, "local")
                .connectionFactory(new LocalAnalytics())
                .build());
    }

    @Override
    protected HttpURLConnection openConnection(String url) throws IOException {
        // Every request fails here, unlike Segment's ConnectionFactory, which opens an HTTP
        // connection to the URL.
        throw new IOException("no analytics service on this machine: " + url);
    }
}
