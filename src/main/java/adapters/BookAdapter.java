/*
 * Binds store items to grid cells and decides what a tap does from the item's product type, the
 * hosting activity and the list's item type. Binding sets the cover, title, subtitle and price;
 * the price goes through priceText, which reads the organisation's currency code from the session.
 * setBooks swaps the whole list and rebinds every cell.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.BookPurchaseFlow;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

/**
 * Store items (courses or eBooks, by itemType) in a grid: cover, title, publisher (an eBook's
 * author) and price, "Free" for a price of 0.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

    protected final Activity activity;
    private ArrayList<BookEntity> books;
    private final String itemType;

    public BookAdapter(Activity activity, ArrayList<BookEntity> books, String itemType) {
        this.activity = activity;
        this.books = books;
        this.itemType = itemType;
    }

    /**
     * Replaces the list reference, so later edits the caller makes to the passed list show on the
     * next notify.
     */
    public void setBooks(ArrayList<BookEntity> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    /**
     * A tap on an item: a package opens its page, a course or an eBook is bought. On a package's page
     * the rows are what the package holds: a course opens its contents, an eBook nothing.
     */
    protected void onBookClick(BookEntity book) {
        // A package always opens its detail page wherever the list is shown, because this check
        // comes before the one for the package page.
        if ("packages".equals(book.getProductType())) {
            activity.startActivity(new Intent(activity, StorePackageDetailActivity.class)
                    .putExtra("PACKAGE_ID", book.getBookId()).putExtra("TITLE", book.getTitle()));
        } else if (activity instanceof StorePackageDetailActivity) {
            if ("courses".equalsIgnoreCase(itemType)) {
                activity.startActivity(CourseTocActivity2.courseIntent(activity, book.getBookId(), book.getTitle()));
            }
        } else {
            BookPurchaseFlow.startBookPurchase(book, activity, false);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookViewHolder(LayoutInflater.from(activity).inflate(LayoutRes.item_book, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        BookEntity book = books.get(position);
        holder.title.setText(book.getTitle());
        String author = book.getAuthor();
        // An eBook list shows the author when one is set and otherwise the publisher; other lists
        // always show the publisher.
        holder.subtitle.setText("eBooks".equalsIgnoreCase(itemType) && author != null && !author.isEmpty() ? author : book.getPublisher());
        holder.price.setText(priceText(book.getPrice()));
        // Placeholder and error both use the cover background, so a missing or failing thumbnail
        // still fills the cell.
        Glide.with(activity).load(book.getThumbnailUrl()).placeholder(DrawableRes.bg_course_cover)
                .error(DrawableRes.bg_course_cover).into(holder.cover);
        // The listener is set again on every bind, so a recycled cell taps through to its current
        // item.
        holder.itemView.setOnClickListener(v -> onBookClick(book));
    }

    private String priceText(String price) {
        // Null, or anything that parses to zero such as "0.00", is free, and text that isn't a
        // number is shown as it is; otherwise e.g. "9.50" becomes the currency code, a space and
        // "9.50".
        try {
            if (price == null || Double.parseDouble(price) == 0) {
                return ApplicationLevel.getInstance().getLocalizedString(StringRes.free, "free");
            }
        } catch (NumberFormatException e) {
            return price;
        }
        return SessionUtility.getInstance(activity).getOrganisationCurrencyCode() + " " + price;
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView subtitle;
        final TextView price;

        BookViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.book_cover);
            title = itemView.findViewById(IdRes.book_title);
            subtitle = itemView.findViewById(IdRes.book_subtitle);
            price = itemView.findViewById(IdRes.book_price);
        }
    }
}
