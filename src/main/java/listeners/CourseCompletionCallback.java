/*
 * Only the start callback has an empty default; implementers must handle completion, server errors
 * and missing network themselves.
 */
package listeners;

/**
 * What CourseCompletionTask reports on the main thread: the post started, the item was completed,
 * the server refused it (its message), or there is no network.
 */
public interface CourseCompletionCallback {

    default void onCompletionStarted() {
    }

    void onItemCompleted(String courseId, String itemId);

    void onError(String message);

    void onNoInternet();
}
