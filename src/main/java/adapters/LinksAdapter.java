/*
 * Binds affiliate items to rows built in code and asks its Listener to share, copy or fetch more.
 * Paging is driven from binding: when the last row is bound and the list has reached the
 * listener's skip plus one page, the next page is requested. The list is held by reference; the
 * screen fills it and then calls refreshItems.
 */
package adapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import resources.StringRes;

/**
 * The user's affiliate links or codes: each row shows the course and the link (or code) with share
 * and copy buttons; reaching the end of a full page asks the listener for the next one.
 */
public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {

    /** What the list asks of its screen. */
    public interface Listener {
        int getSkip();

        void loadLinks(boolean loadMore);

        void shareText(String text);

        void copyText(String text);
    }

    /** Set while the list starts over; the screen clears it after each load. */
    public static boolean resetRequired = false;

    private final Activity activity;
    private final ArrayList<AffiliateLinksEntity> links;
    private final Listener listener;
    /**
     * Picks the copy button's label, copy link when true and copy code when false; the text copied
     * is the item's link either way.
     */
    private final boolean isLink;

    public LinksAdapter(Activity activity, ArrayList<AffiliateLinksEntity> links, Listener listener, boolean isLink) {
        this.activity = activity;
        this.links = links;
        this.listener = listener;
        this.isLink = isLink;
    }

    /** Shows the list's current items. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a fresh vertical LinearLayout that the holder fills in.
        return new LinkViewHolder(new LinearLayout(activity));
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        AffiliateLinksEntity item = links.get(position);
        holder.title.setText(item.getTitle());
        holder.link.setText(item.getLink());
        // Both buttons pass the item's link text; the listener decides how it is shared or copied.
        holder.share.setOnClickListener(v -> listener.shareText(item.getLink()));
        holder.copy.setOnClickListener(v -> listener.copyText(item.getLink()));
        // Pages hold 12 items: the last row of a full page loads the next page.
        if (position == links.size() - 1 && links.size() >= listener.getSkip() + 12) {
            listener.loadLinks(true);
        }
    }

    /**
     * Not static, so it can read the adapter's activity and isLink while it builds the row's
     * views.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView link;
        final MaterialButton share;
        final MaterialButton copy;

        LinkViewHolder(LinearLayout row) {
            super(row);
            row.setOrientation(LinearLayout.VERTICAL);
            ApplicationLevel app = ApplicationLevel.getInstance();
            title = new TextView(activity);
            link = new TextView(activity);
            share = new MaterialButton(activity);
            share.setText(app.getLocalizedString(StringRes.share, "share"));
            copy = new MaterialButton(activity);
            copy.setText(app.getLocalizedString(isLink ? StringRes.copy_link : StringRes.copy_code, isLink ? "copy_link" : "copy_code"));
            row.addView(title);
            row.addView(link);
            row.addView(share);
            row.addView(copy);
        }
    }
}
