/*
 * Holds the views of the home screen, whose root is a DrawerLayout, and supplies the checked
 * lookup that other bindings in this package reuse. inflate builds the tree and hands its root to
 * bind, which casts it and runs the constructor. The constructor resolves each field through find,
 * which throws a NullPointerException naming the missing id, so a binding that exists always has
 * every view. drawerLayout and getRoot both give the root itself.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of the home layout: the drawer, the tab content, the cart bar and the bottom
 * navigation.
 */
public final class HomeBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;
    @NonNull
    public final BottomNavigationView bottomNavigation;
    @NonNull
    public final ImageView cartImageFirst;
    @NonNull
    public final ImageView cartImageSecond;
    @NonNull
    public final LinearLayout cartLayout;
    @NonNull
    public final TextView cartTitleText;
    @NonNull
    public final TextView cartTotalText;
    @NonNull
    public final MaterialButton checkoutButton;
    @NonNull
    public final FrameLayout contentContainer;
    @NonNull
    public final DrawerLayout drawerLayout;

    private HomeBinding(@NonNull DrawerLayout rootView) {
        this.rootView = rootView;
        this.bottomNavigation = find(rootView, IdRes.bottom_navigation);
        this.cartImageFirst = find(rootView, IdRes.cart_image_first);
        this.cartImageSecond = find(rootView, IdRes.cart_image_second);
        this.cartLayout = find(rootView, IdRes.cart_layout);
        this.cartTitleText = find(rootView, IdRes.cart_title_text);
        this.cartTotalText = find(rootView, IdRes.cart_total_text);
        this.checkoutButton = find(rootView, IdRes.checkout_button);
        this.contentContainer = find(rootView, IdRes.content_container);
        // The root is the drawer, so it is assigned rather than looked up.
        this.drawerLayout = rootView;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not turned into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated against parent but not attached, so parent can supply layout params. It is then
        // added separately, so bind receives the drawer rather than parent.
        View root = inflater.inflate(LayoutRes.home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeBinding bind(@NonNull View rootView) {
        return new HomeBinding((DrawerLayout) rootView);
    }

    /**
     * Package-private so the other bindings here can share it. T is inferred from the field being
     * assigned and is erased inside this method, so a view of the wrong class throws
     * ClassCastException at the caller's assignment, not here.
     */
    static <T extends View> T find(View rootView, int id) {
        // ViewBindings.findChildViewById looks through the root's children, so the root itself
        // never matches.
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // The message carries the id's full resource name, which getResourceName looks up from
            // the root's resources.
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
