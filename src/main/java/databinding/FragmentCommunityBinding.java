/*
 * Declares the community tab's binding with its title view. The concrete subclass finds the view
 * and passes it in, and inflate obtains that subclass through DataBindingUtil.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.LayoutRes;

/**
 * Binding of the community tab: its title above the frame that holds the feed.
 */
public abstract class FragmentCommunityBinding extends ViewDataBinding {

    public final TextView titleText;

    /**
     * localFieldCount is the number of observed fields the data binding base tracks;
     * FragmentCommunityBindingImpl passes 0.
     */
    protected FragmentCommunityBinding(Object bindingComponent, View root, int localFieldCount,
            TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
    }

    public static FragmentCommunityBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_community, root, attachToRoot);
    }
}
