/*
 * Lists search suggestions in a RecyclerView and hands a tapped suggestion back to the hosting
 * activity. Each row shows the suggestion text with a left icon chosen by isRecent, which is the
 * same for every row. A click calls onSuggestionSelected on the context when it is one of the two
 * search activities; any other context ignores the click.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.LibrarySearchActivity;
import com.galridex.reader.activity.SearchActivity;

import java.util.ArrayList;

import search.SearchSuggestion;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;

public class SearchSuggestionAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList suggestions;
    /**
     * Set once in the constructor, so one adapter never mixes recent and plain suggestion icons.
     */
    private Boolean isRecent;

    public SearchSuggestionAdapter(Context context, ArrayList suggestions, Boolean isRecent) {
        this.suggestions = suggestions;
        this.context = context;
        this.isRecent = isRecent;
    }

    private void onSuggestionClick(SearchSuggestion s, View view) {
        // The context is checked against each activity type in turn, and only the first match
        // receives the suggestion.
        if (context instanceof SearchActivity) {
            SearchActivity activity = (SearchActivity) context;
            activity.onSuggestionSelected(s);
        } else if (context instanceof LibrarySearchActivity) {
            LibrarySearchActivity activity = (LibrarySearchActivity) context;
            activity.onSuggestionSelected(s);
        }
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
        final SearchSuggestion suggestion = (SearchSuggestion) suggestions.get(position);
        suggestionViewHolder.textView.setText(suggestion.text);

        // Sets the drawable on the left edge only; the zeros leave the other three sides empty.
        if (isRecent) {
            suggestionViewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.ic_recent_search, 0, 0, 0);
        } else {
            suggestionViewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.ic_search_small, 0, 0, 0);
        }

        // The lambda captures the suggestion for this position at bind time.
        suggestionViewHolder.itemView.setOnClickListener(view -> onSuggestionClick(suggestion, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.item_search_suggestion, parent, false);

        return new SuggestionViewHolder(view);
    }


    private class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView textView;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(IdRes.txt_suggestion);
        }
    }


}
