/*
 * Gives the store home screen typed access to its top bar, notification badge and banner pager
 * through the data-binding library. DataBindingUtil.inflate creates the views, and the library
 * then calls the constructor, which looks each one up once. There are no variables or observed
 * fields, so the binding pass is empty and every later change comes from code that holds this
 * object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The store home: top bar buttons and the banner pager above the store content container.
 * Data binding with no variables or expressions: it only finds the views once;
 * DataBinderMapperImpl maps its layout to this class.
 */
public class FragmentStoreOldBinding extends ViewDataBinding {
    @NonNull
    public final ImageView menuButton;

    @NonNull
    public final ImageView searchButton;

    @NonNull
    public final ImageView notificationButton;

    @NonNull
    public final TextView notificationBadge;

    @NonNull
    public final FrameLayout bannerLayout;

    @NonNull
    public final ViewPager bannerPager;

    @NonNull
    public final LinearLayout dotsLayout;

    /**
     * Each findViewById searches the whole tree from root; an id the tree lacks leaves that field
     * null instead of throwing.
     */
    public FragmentStoreOldBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // Zero observed fields, so onFieldChange below is never called.
        super(bindingComponent, root, 0);
        menuButton = root.findViewById(IdRes.menu_button);
        searchButton = root.findViewById(IdRes.search_button);
        notificationButton = root.findViewById(IdRes.notification_button);
        notificationBadge = root.findViewById(IdRes.notification_badge);
        bannerLayout = root.findViewById(IdRes.banner_layout);
        bannerPager = root.findViewById(IdRes.banner_pager);
        dotsLayout = root.findViewById(IdRes.dots_layout);
    }

    @NonNull
    public static FragmentStoreOldBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, DataBindingUtil binds the views newly added to root and still
        // returns this layout's binding.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_store_old, root, attachToRoot);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // The scheduled pass finds nothing pending and ends without running executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Fixed at false because no expression can become stale.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Rejects every variable id; false tells the caller that nothing was set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
