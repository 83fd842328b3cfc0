/*
 * Immutable value; the text is kept exactly as given, null included.
 */
package search;

/** A search that the user may run again: its text. */
public class SearchSuggestion {
    public final String text;

    public SearchSuggestion(String text) {
        this.text = text;
    }
}
