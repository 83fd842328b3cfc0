/*
 * Posts download notifications, one per integer id, each drawn with the same custom layout whose
 * title and text views are filled on every call. One shared instance keeps one
 * NotificationCompat.Builder per id, and the first use of an id also creates that id's own
 * notification channel. Each show or update method builds a fresh RemoteViews but reuses the id's
 * builder and posts under the same id. The new notification therefore replaces the old one, while
 * builder settings not set in that call carry over. After release, the old instance has no map or
 * notifier, so callers must get a new one through getInstance.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galridex.applicationlevel.ApplicationLevel;

import java.util.HashMap;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

public class DownloadNotificationManager {

    /**
     * Kept for the life of the singleton; it is the context passed to the first getInstance call.
     */
    private Context context;
    private static DownloadNotificationManager instance;
    private ApplicationLevel appLevel;
    /**
     * Keys are the decimal string of the notification id, e.g. id 7 is stored under "7". release
     * sets this map to null.
     */
    private HashMap<String, NotificationCompat.Builder> notificationBuilders = new HashMap<>();
    private NotificationManagerCompat notificationManagerCompat;

    private DownloadNotificationManager(Context context) {
        this.context = context;
        appLevel = ApplicationLevel.getInstance();

        notificationManagerCompat = NotificationManagerCompat.from(context);

    }

    /**
     * Uses NotificationChannel directly, which exists only from API 26; channel ids are
     * "galridex_notification" plus the id.
     */
    private String createNotificationChannel2(int notificationId) {
        // One notification channel per notification id
        String channel = "galridex_notification" + notificationId;
        // Every channel shares the display name "Foreground Service Channel". Low importance means
        // the notification is shown without sound.
        NotificationChannel notificationChannel = new NotificationChannel(
                channel,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // Android treats creating a channel whose id already exists as an update, not as a second
        // channel.
        manager.createNotificationChannel(notificationChannel);
        return channel;
    }

    /**
     * Created lazily; once an instance exists, the context argument of later calls is ignored
     * until release clears the field.
     */
    public static DownloadNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotificationManager(context);
        }
        return instance;
    }

    /**
     * Returns the cached builder for the id, or creates one on a new channel. Id 7, for example,
     * gets channel "galridex_notification7" on first use and the same builder afterwards. The
     * builder is shared by all calls for that id, so state set by one method stays until another
     * overwrites it.
     */
    private NotificationCompat.Builder getNotificationBuilder(int notificationId) {
        String notificationIdStr = String.valueOf(notificationId);
        if (notificationBuilders.containsKey(notificationIdStr)) {
            return notificationBuilders.get(notificationIdStr);
        } else {
            String channel2 = createNotificationChannel2(notificationId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel2);
            notificationBuilders.put(notificationIdStr, builder);
            return builder;
        }
    }

    /**
     * Indeterminate, ongoing progress notification whose tap opens targetIntent. Because it is
     * ongoing, the user cannot swipe it away until a later call for the same id clears that flag.
     */
    public void showProgressNotificationWithIntent(Intent targetIntent, String text, String title, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, text);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory("progress")
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);

            // The tapped activity starts in a new task, and any existing task for it is cleared
            // first.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // From API 31 a PendingIntent must state mutability, so IMMUTABLE is used there; older
            // versions replace any earlier pending intent instead. Before API 31 request code 0
            // means all notifications share one pending intent slot; from API 31 each
            // notification id has its own slot, updated with the latest extras.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent.getActivity(context, 0,targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only download ones. The null
     * check covers calls made after release.
     */
    public void cancelAllNotifications() {
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancelAll();
        }
    }

    /**
     * Goes through the builder lookup first, so an id never shown before still gets a builder and
     * a channel created before the cancel.
     */
    public void cancelNotification(int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            notificationManagerCompat.cancel(notificationId);
        }
    }

    /**
     * Clears the singleton field, this instance's notifier and its builders. Channels already
     * created stay registered with the system.
     */
    public void release() {
        instance = null;
        notificationManagerCompat = null;
        if (notificationBuilders != null) {
            notificationBuilders.clear();
            notificationBuilders = null;
        }
    }

    /**
     * Failure state: error icon, progress bar removed, not ongoing and auto-cancelled on tap, so
     * the user can dismiss it.
     */
    public void showFailedNotification(String title, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, appLevel.getString(StringRes.download_failed, "download_failed"));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setCategory("err")
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Only the text view is filled here, so the title shows whatever the layout itself defines.
     * Like the failed state, it uses category "err" and can be dismissed.
     */
    public void showPausedNotification(int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.text, appLevel.getString(StringRes.download_paused, "download_paused"));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(DrawableRes.stat_sys_download_anim0)
                    .setCategory("err")
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Same indeterminate, ongoing look as the progress notification, but with fixed text. No
     * content intent is set here, so a tap opens whatever intent an earlier call set on this id's
     * builder, or nothing.
     */
    public void showProcessingNotification(String title, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, appLevel.getString(StringRes.processing_download, "processing_download"));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory("progress")
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * No category is set, so the id's builder keeps its previous one. After
     * showProgressNotificationWithIntent, for example, the completed notification still carries
     * category "progress" and that call's content intent.
     */
    public void showCompleteNotification(String title, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, appLevel.getString(StringRes.download_complete, "download_complete"));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(DrawableRes.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Completed state as above, but it replaces the content intent with targetIntent, using the
     * same version-dependent PendingIntent rules as the progress notification.
     */
    public void showCompleteNotificationWithIntent(String title, int notificationId, Intent targetIntent) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, appLevel.getString(StringRes.download_complete, "download_complete"));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(DrawableRes.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                    PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Determinate progress: maxProgress 100 and progress 40 draw a bar that is 40% full. Unlike
     * the indeterminate states it is not ongoing, so the user can dismiss it between updates, and
     * the next update posts it again.
     */
    public void updateProgressNotification(String title, String text, int maxProgress, int progress, int notificationId) {
        if (context == null) {
            return;
        }

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutRes.custom_notification_view);
            remoteViews.setTextViewText(IdRes.title, title);
            remoteViews.setTextViewText(IdRes.text, text);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(remoteViews);
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory("progress")
                    .setAutoCancel(false)
                    .setProgress(maxProgress, progress, false)
                    .setOngoing(false);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }
}
