/*
 * Lists items with a tracking link beneath a fixed header row. Positions are shifted by one, so
 * row 0 shows column headings and row n binds item n-1. Tapping a row's status text opens a
 * tracking URL built from the item's tracking id. It opens in a custom tab when AppUtils supplies
 * one and otherwise in the app's web view activity.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.TrackItem;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;

import androidx.browser.customtabs.CustomTabsIntent;
import resources.ColorRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

public class TrackItemsAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose elements must be TrackItem, since bind casts them.
     */
    ArrayList items;
    Activity activity;
    ApplicationLevel appLevel;

    public TrackItemsAdapter(Activity activity, ArrayList items) {
        this.items = items;
        this.activity = activity;
        this.appLevel = ApplicationLevel.getInstance();
    }

    // Row 0 is the header row
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The position includes the header row, so item n-1 gets id n.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
        trackViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.item_track_items, parent, false);
        return new TrackViewHolder(view);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {

        TextView itemNameView;
        TextView trackView;

        TrackViewHolder(View view) {
            super(view);
            itemNameView = view.findViewById(IdRes.txt_item_name);
            trackView = view.findViewById(IdRes.txt_track);
        }

        private void openTrackingUrl(TrackItem model,View view){
            CustomTabsIntent customTabLauncher =  AppUtils.getCustomTabsIntent(activity);
            // The item's tracking id is appended to a fixed tracking page URL.
            String url = "https://www.pickrr.com/tracking/#/?tracking_id=" + model.getPickrrTrackingId();
            // A null custom-tabs intent falls back to WebviewActivity with an empty title.
            if(customTabLauncher != null){
                customTabLauncher.launchUrl(activity , Uri.parse(url));
            }else{
                Intent intent = new Intent(activity , WebviewActivity.class);
                intent.putExtra("TITLE","");
                intent.putExtra("URL",url);
                activity.startActivity(intent);
            }
        }

        public void bind(int position) {
            if (position == 0) {
                itemNameView.setText("Item Name");
                trackView.setText("Status");
                // The text colour is set in both branches because holders are recycled, so a
                // header row can reuse a holder that last showed an item.
                trackView.setTextColor(activity.getResources().getColor(ColorRes.black));
            } else {
                // Example: position 3 binds items.get(2).
                final TrackItem model = (TrackItem) items.get(position - 1);
                trackView.setTextColor(activity.getResources().getColor(ColorRes.track_color));
                itemNameView.setText(model.getItemName() );
                // Every item row shows the same localized link text rather than a status for that
                // item.
                trackView.setText(appLevel.getLocalizedString(StringRes.track , "track"));
                trackView.setOnClickListener(v -> openTrackingUrl(model,v));
            }
        }
    }

}
