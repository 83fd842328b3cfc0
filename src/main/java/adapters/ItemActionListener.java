/*
 * Callback for taps on section items: an info click, and a selection that carries an allowLocked
 * flag.
 */
package adapters;

import com.galridex.reader.utility.SectionQuota;

public interface ItemActionListener {

    void onSectionInfoClick(SectionQuota item, int position);

    void onSectionSelected(SectionQuota item, int position, boolean allowLocked);
}
