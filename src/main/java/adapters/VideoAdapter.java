/*
 * Reuses BookAdapter's list and rows for videos, passing "videos" as its third argument, and
 * routes onBookClick to the listener.
 */
package adapters;

import android.app.Activity;

import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

/** A package's videos, shown as the store's items are; a tap goes to the listener. */
public class VideoAdapter extends BookAdapter {

    public interface OnVideoClickListener {
        void onVideoClick(BookEntity video);
    }

    private final OnVideoClickListener listener;

    public VideoAdapter(Activity activity, ArrayList<BookEntity> videos, OnVideoClickListener listener) {
        super(activity, videos, "videos");
        this.listener = listener;
    }

    public void setVideos(ArrayList<BookEntity> videos) {
        setBooks(videos);
    }

    @Override
    protected void onBookClick(BookEntity video) {
        // The listener is required: a null one given to the constructor fails here on the first
        // tap.
        listener.onVideoClick(video);
    }
}
