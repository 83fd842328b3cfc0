/*
 * Pages through a book's sample, with one reader fragment per sample page id followed by a final
 * page showing the cover, the price and a buy button. The book entity is held in a static field so
 * the static end-of-sample fragment can read it. The constructor must therefore run before that
 * fragment builds its view, and the last adapter created sets the book for all of them.
 */
package adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.SampleReaderFragment;
import com.galridex.reader.utility.CartUtility;
import com.galridex.reader.utility.SessionUtility;

import imageloading.ImageOptions;

import java.util.ArrayList;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

public class BookSamplePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList pageIds;
    private String bookId;
    /**
     * Static, so every instance and EndOfSampleFragment share it; each new adapter overwrites it.
     */
    private static BookEntity book;

    public BookSamplePagerAdapter(FragmentManager fm, ArrayList pageIds,  String bookId, BookEntity book) {
        super(fm);
        this.pageIds = pageIds;
        this.bookId = bookId;
        this.book = book;
    }

    // One extra page after the sample pages shows the purchase prompt
    @Override
    public int getCount() {
        // Example: three page ids give four pages, with positions 0 to 2 for the sample and 3 for
        // the purchase prompt.
        return pageIds.size() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        // The index equal to the list size is the extra page that getCount adds.
        if (position == pageIds.size()) {
            return new EndOfSampleFragment();
        } else {
            SampleReaderFragment fragment = new SampleReaderFragment();
            Bundle b = new Bundle();
            b.putString("PAGE_ID", (String) pageIds.get(position));
            b.putString("BOOK_ID_EXIST", bookId);
            // Besides the page id and book id, the fragment receives its own position in the
            // pager.
            b.putInt("POSITION", position);
            fragment.setArguments(b);
            return fragment;
        }
    }


    public static class EndOfSampleFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(LayoutRes.end_of_sample_layout, container, false);
            // Uses the organisation currency code and falls back to the app's currency symbol
            // string when that code is empty.
            String symbol = SessionUtility.getInstance(getContext()).getOrganisationCurrencyCode();
            if (symbol.isEmpty()) {
                symbol = getResources().getString(StringRes.currency_symbol);
            }

            ImageView coverImageView = view.findViewById(IdRes.sample_cover);
            TextView mrpView = view.findViewById(IdRes.sample_mrp);
            TextView discountView = view.findViewById(IdRes.sample_discount);
            Button buyButton = view.findViewById(IdRes.sample_buy_button);

            // The cover is loaded only while the fragment is attached to an activity, because
            // Glide is given the activity here.
            if (getActivity() != null) {
                Glide.with(getActivity()).load(book.getThumbnailUrl())
                        .transition(ImageOptions.getDefault())
                        .into(coverImageView);
            }

            // The discount string must parse as a number. A positive value shows the
            // struck-through list price and the rounded discount, so "12.6" shows " (13 % OFF)".
            if (Double.parseDouble(book.getDiscount()) > 0) {
                mrpView.setText(symbol + book.getMrp());
                mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountView.setText(" (" + Math.round(Double.parseDouble(book.getDiscount())) + " % OFF)");
            } else {
                // Both views are cleared, so no discount text shows when the discount is zero or
                // less.
                mrpView.setText("");
                discountView.setText("");
            }

            buyButton.setText("Buy " + symbol + book.getPrice());

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the same static book that this page displays.
                    CartUtility.addToCart(book, getActivity(), true);
                }
            });
            return view;
        }
    }
}
