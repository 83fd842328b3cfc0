package adapters;

import com.galridex.reader.utility.SectionQuota;

/**
 * Callbacks for clicks and edits on SectionQuota items.
 */
public interface ItemActionListener {

    void onItemClick(SectionQuota item, int position);

    void onItemChanged(SectionQuota item, int position,boolean isDelete);
}
