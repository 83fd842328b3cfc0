/*
 * Binds a list of trend items to Android's built-in two-line list row, with the label in text1 and
 * the count in text2. updateItems swaps the whole list and redraws every row.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.TrendsFeedItem;

import java.util.ArrayList;

/** Trending hashtags: each row shows "#tag" and how many posts carry it. */
public class TrendingHashtagsAdapter extends RecyclerView.Adapter<TrendingHashtagsAdapter.TrendViewHolder> {

    private final Activity activity;
    /**
     * A raw list: every element must be a TrendsFeedItem or binding throws ClassCastException. It
     * must not be null, since getItemCount reads its size.
     */
    private ArrayList trends;

    public TrendingHashtagsAdapter(Activity activity, ArrayList trends) {
        this.activity = activity;
        this.trends = trends;
    }

    public void updateItems(ArrayList trends) {
        // The list is held by reference, not copied, so later changes by the caller show up on the
        // next bind.
        this.trends = trends;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return trends.size();
    }

    @NonNull
    @Override
    public TrendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrendViewHolder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrendViewHolder holder, int position) {
        TrendsFeedItem trend = (TrendsFeedItem) trends.get(position);
        // A label "android" shows as "#android".
        holder.label.setText("#" + trend.getTrendLabel());
        holder.count.setText(trend.getTrendCount());
    }

    static class TrendViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView count;

        TrendViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(android.R.id.text1);
            count = itemView.findViewById(android.R.id.text2);
        }
    }
}
