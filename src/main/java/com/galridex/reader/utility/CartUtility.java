/*
 * Routes a store item by price: a paid item goes into the shared CartSheet, which is then shown,
 * while a free item is either added to the library for a logged-in user or leads a guest to a
 * login dialog. When a paid item is new to the cart, add-to-cart events go to Facebook App Events,
 * AnalyticsHelper, Firebase and, when the app enables it, Segment. showStoreMenu builds a popup
 * whose buy entry calls back into addToCart, and proceedToBilling copies the first variant's
 * pricing onto the item before opening BillingDetailsActivity or, for a guest, LoginActivity.
 * Several paths cast the Context to an activity type, so callers must pass an activity.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariantOld;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariantOld;
import com.galridex.reader.fragments.CartSheet;
import com.galridex.reader.R;
import com.galridex.reader.onboarding.activities.LoginActivity;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; all methods are static and are called through the class name.
 */
public abstract class CartUtility {

    /**
     * Does nothing for a null item. The paid test compares the price and mrp strings with "0"
     * exactly, so price "199" with mrp "299" takes the cart path, while price "0" or mrp "0" takes
     * the free path; a string such as "0.00" counts as paid. bookEntityFlag is used only in the
     * guest dialog, where it decides whether the web URL id goes to the login screen.
     */
    public static void addToCart(final BookEntity bookEntity,final Context context,final boolean bookEntityFlag) {
        if (bookEntity == null)
            return;
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        if (!bookEntity.getPrice().equals("0") && !bookEntity.getMrp().equals("0")) {

            CartSheet orderDialogFrag = CartSheet.getInstance();
            // While the sheet is already added, the call does nothing: no item is added, tracked
            // or shown again.
            if (!orderDialogFrag.isAdded()){
                String currency = SessionUtility.getInstance(context).getOrganisationCurrencyCode();
                // A non-empty cart is scanned for an entry whose item id equals this book id, so
                // the same item is never added twice.
                if(!orderDialogFrag.isCartEmpty()){
                    boolean isExist=false;
                    List<ShoppingCartOrderEntity> cartListItems=orderDialogFrag.getCartItems();
                    for(ShoppingCartOrderEntity shoppingCartOrderEntity: cartListItems){
                        if(shoppingCartOrderEntity.getItemId().equals(bookEntity.getBookId())){
                            isExist=true;
                            break;
                        }
                    }
                    // An existing entry is refreshed only for items on the v2 pricing plan;
                    // otherwise the cart is left as it is and no events are sent, but the sheet is
                    // still shown below.
                    if(isExist){
                        if(bookEntity.isHasPricingPlanV2()){
                            orderDialogFrag.updateItem(bookEntity);
                        }
                    }else{
                        orderDialogFrag.addItem(bookEntity);
                        trackAddToCartEvents(context, currency, bookEntity);
                        // The price string is parsed as a double here and in trackAddToCartEvents,
                        // so a non-numeric price throws NumberFormatException after addItem has
                        // already run.
                        trackFacebookAddToCart(context, currency, Double.parseDouble(bookEntity.getPrice()), bookEntity.getBookId());
                    }
                }else{
                    orderDialogFrag.addItem(bookEntity);
                    trackAddToCartEvents(context, currency, bookEntity);
                    trackFacebookAddToCart(context, currency, Double.parseDouble(bookEntity.getPrice()), bookEntity.getBookId());
                }
                // Shown whether the item was added, updated or already present; the cast requires
                // the context to be a FragmentActivity.
                orderDialogFrag.show(((FragmentActivity) context).getSupportFragmentManager(), "Order Dialog Fragment");
            }
        } else {
            // Maps the product type to the action name given to AddToLibraryTask; an unknown type
            // falls to "addCourse", the same as "courses".
            String itemName="";
            if (SessionUtility.getInstance(context).isLoggedIn()) {
                switch (bookEntity.getProductType()) {
                    case "courses":
                        itemName="addCourse";
                        break;
                    case "eBooks":
                        itemName="addBook";
                        break;
                    case "assessments":
                        itemName="addAssessment";
                        break;
                    case "videos":
                        itemName="addVideo";
                        break;
                    case "packages":
                        itemName="addPackage";
                        break;
                    default:
                        itemName="addCourse";
                }
                // The second argument is false when the application-level library list already
                // holds items and true when that list is null or empty.
                if(applicationLevel.getLibraryItems()!=null && !applicationLevel.getLibraryItems().isEmpty()){
                    new AddToLibraryTask(context,false,bookEntity,itemName).execute();
                }else {
                    new AddToLibraryTask(context,true,bookEntity,itemName).execute();
                }
                // Logged as soon as the library task is started, before its outcome is known.
                trackFacebookStartTrial(context, SessionUtility.getInstance(context).getOrganisationCurrencyCode(), bookEntity.getBookId());
            } else {
                // For a guest, the title comes from the product type and stays empty for any other
                // type, while the message and the button label are the same for all types.
                String positiveText="";
                String msg= "";
                String title="";
                switch (bookEntity.getProductType()) {
                    case "courses":
                        title = applicationLevel.getLocalizedString(StringRes.add_course_to_library, "add_course_to_library");
                        break;
                    case "eBooks":
                        title = applicationLevel.getLocalizedString(StringRes.add_book_to_library, "add_book_to_library");
                        break;
                    case "assessments":
                        title = applicationLevel.getLocalizedString(StringRes.add_test_to_library, "add_test_to_library");
                        break;
                    case "videos":
                        title = applicationLevel.getLocalizedString(StringRes.add_video_to_library, "add_video_to_library");
                        break;
                    case "packages":
                        title = applicationLevel.getLocalizedString(StringRes.add_package_to_library, "add_package_to_library");
                        break;
                    default:
                        break;
                }
                msg= applicationLevel.getLocalizedString(StringRes.add_free_item_to_library_message,"add_free_item_to_library_message");
                positiveText=applicationLevel.getLocalizedString(StringRes.login,"login");
                // Sets AppUtils.loginRequested and passes the item id to the login screen, with
                // IS_CART_READY as the string "false". The web URL id is added only when
                // bookEntityFlag is set.
                DialogInterface.OnClickListener positiveClickListener = (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                        AppUtils.loginRequested = true;
                        Intent loginIntent = new Intent(context, LoginActivity.class);
                        loginIntent.putExtra("sourceId",bookEntity.getBookId());
                        loginIntent.putExtra("source","course");
                        loginIntent.putExtra("IS_SIGN_UP", SessionUtility.getInstance(context).getFalseFlag());
                        loginIntent.putExtra("IS_CART_READY", "false");
                        loginIntent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
                        if (bookEntityFlag) {
                            loginIntent.putExtra("COURSE_WEB_URL", bookEntity.getWebUrlId());
                        }
                        context.startActivity(loginIntent);
                };
                // The login action sits on the dialog's negative button and is its only button;
                // since the dialog is cancelable, back closes it without starting login.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(title)
                        .setMessage(msg)
                        .setCancelable(true)

                        .setNegativeButton(positiveText, positiveClickListener)
                        .show();

            }

        }
    }

    /**
     * Relabels the first item of the store overflow menu: paid items show the localized buy label
     * filled with currencySymbol and the price, free items show the add-to-cart label. The menu
     * resource must hold at least one item for getItem(0).
     */
    public static void showStoreMenu(final BookEntity bookEntity,final Context context,final boolean bookEntityFlag,View ourParamView,String currencySymbol) {

        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(context, ourParamView, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_store, popupMenu.getMenu());
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        // Same exact-string paid test as addToCart, so the label matches the branch addToCart will
        // take.
        if (!bookEntity.getPrice().equals("0") && !bookEntity.getMrp().equals("0")) {

            popupMenu.getMenu().getItem(0).setTitle(applicationLevel
                    .getLocalizedString(StringRes.buy_button_lable,"buy_button_lable",currencySymbol,bookEntity.getPrice()));

        } else {
            popupMenu.getMenu().getItem(0).setTitle(applicationLevel.getLocalizedString(StringRes.add_to_cart,"add_to_cart"));
        }

        popupMenu.show();
        // Attached after show, which still catches each tap, since a selection can only happen
        // later on the UI thread.
        popupMenu.setOnMenuItemClickListener(item -> onStoreMenuItemSelected(bookEntity,context,bookEntityFlag,item));

    }

    /**
     * Only the buy entry acts: it runs addToCart and then asks the activity to rebuild its options
     * menu, which needs the context to be an Activity. Returning false in every case reports the
     * click as not consumed.
     */
    private static boolean onStoreMenuItemSelected(final BookEntity bookEntity,final Context context,final boolean bookEntityFlag,MenuItem menuItem) {
        if (menuItem.getItemId() == IdRes.menu_store_buy) {
            addToCart(bookEntity,context,bookEntityFlag);
            ((Activity) context).invalidateOptionsMenu();
        }
        return false;
    }

    /**
     * The price goes to the SDK as the event's value to sum, with the item id, a fixed content
     * type and the currency as parameters.
     */
    private static void trackFacebookAddToCart(Context context, String currency, double price, String uuid) {
        AppEventsLogger eventsLogger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString("fb_content_id", uuid);
        params.putString("fb_content_type", "Product");
        params.putString("fb_currency", currency);
        eventsLogger.logEvent("fb_mobile_add_to_cart", price, params);
    }

    /**
     * Uses the same parameters as the add-to-cart event under the custom name StartTrial, with a
     * value of 0.0, since it is only called for free items.
     */
    private static void trackFacebookStartTrial(Context context, String currency, String uuid) {
        AppEventsLogger eventsLogger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString("fb_content_id", uuid);
        params.putString("fb_content_type", "Product");
        params.putString("fb_currency", currency);
        eventsLogger.logEvent("StartTrial", 0.0, params);
    }

    /**
     * Builds one item bundle with quantity fixed at 1 and reuses it for AnalyticsHelper and as the
     * items array of the Firebase add_to_cart event, whose value is the parsed price. Segment gets
     * the raw price string instead, and only when the app enables it.
     */
    private static void trackAddToCartEvents(Context context, String currency, BookEntity bookEntity) {
        Bundle GA_params = new Bundle();
        GA_params.putString("item_id", bookEntity.getBookId());
        GA_params.putString("item_name", bookEntity.getTitle());
        GA_params.putString("item_category", bookEntity.getCategory());
        GA_params.putDouble("price", Double.parseDouble(bookEntity.getPrice()));
        GA_params.putString("currency", currency);
        GA_params.putInt("quantity", 1);

        AnalyticsHelper analyticsHelper = AnalyticsHelper.instance;
        Bundle[] itemsArray = new Bundle[] {GA_params};
        // The value argument is the price parsed and printed back, so "199" becomes "199.0".
        analyticsHelper.trackAddToCart(itemsArray,
                currency,
                String.valueOf(Double.parseDouble(bookEntity.getPrice())),
                null,
                null,
                AnalyticsHelper.AnalyticsEvent.instance.getEventSource());

        // Send add_to_cart event to Firebase
        Bundle bundle = new Bundle();
        bundle.putString("currency", currency);
        bundle.putParcelableArray("items", itemsArray);
        bundle.putDouble("value", Double.parseDouble(bookEntity.getPrice()));
        FirebaseEventLogger.logEvent(context, bundle, "add_to_cart");

        if(ApplicationLevel.getInstance().isSegmentEnabled()){
            Properties segment_properties = new Properties()
                    .putValue("courseId", bookEntity.getBookId())
                    .putValue("courseName", bookEntity.getTitle())
                    .putValue("value", bookEntity.getPrice())
                    .putValue("utmSource","");
            Analytics.with(context).track("add_to_cart", segment_properties);

        }
    }

    /**
     * Shows the shared cart sheet as it is, without adding anything and without checking whether
     * it is already added.
     */
    public static void showOrderDialog(AppCompatActivity context) {
        CartSheet orderDialogFrag = CartSheet.getInstance();
        orderDialogFrag.show(context.getSupportFragmentManager(), "Order Dialog Fragment");
    }

    /**
     * Requires at least one product variant holding at least one validity variant; only the first
     * of each is used, and get(0) on an empty list throws. The item is changed in place, so the
     * caller's BookEntity afterwards carries the new price, mrp, discount, trial and fee values.
     */
    public static void proceedToBilling(Context context,BookEntity bookEntity){
        // Only open billing if the user is logged in.
        if (SessionUtility.getInstance(context).isLoggedIn()) {
            JSONObject book;

            List<ProductVariantOld> productVariantOlds = bookEntity.getProductVariants();
            ProductVariantOld productVariantOld = productVariantOlds.get(0);

            List<ValidityVariantOld> validityVariantOlds = productVariantOld.getValidityVariants();
            ValidityVariantOld validityVariantOld = validityVariantOlds.get(0);

            // Overlays the chosen variant onto the item's stored JSON; if that string cannot be
            // parsed, an empty object replaces it, so the stored JSON then keeps none of its
            // earlier fields.
            try {
                book = new JSONObject(bookEntity.getBookJsonObject());
                book.put("price", Double.parseDouble(validityVariantOld.getPrice()));
                book.put("mrp", Double.parseDouble(validityVariantOld.getMrp()));
                book.put("pid", productVariantOld.getId());
                book.put("vid", validityVariantOld.getId());
                // For example, product type "ebook" and label "1 Year" give "ebook | 1 Year".
                book.put("description",productVariantOld.getProductType()+" | "+validityVariantOld.getLabel());
            } catch (JSONException e) {
                book = new JSONObject();
                e.printStackTrace();
            }
            bookEntity.setPrice(validityVariantOld.getPrice());
            bookEntity.setMrp(validityVariantOld.getMrp());
            bookEntity.setDiscount(validityVariantOld.getDiscount());
            bookEntity.setBookJsonObject(book.toString());
            // Trial fields always mirror the variant: a non-trial variant clears the flag and sets
            // zero days.
            if(validityVariantOld.isFreeTrial()){
                bookEntity.setFreeTrial(true);
                bookEntity.setTrialDays(validityVariantOld.getTrialDays());
            }else{
                bookEntity.setFreeTrial(false);
                bookEntity.setTrialDays(0);
            }
            // The setup fee is copied as it is, including null, so an earlier fee never survives.
            if(validityVariantOld.getSetupFee()!=null){
                bookEntity.setSetupFee(validityVariantOld.getSetupFee());
            }else {
                bookEntity.setSetupFee(null);
            }
            // A null price without tax leaves the item's earlier value in place.
            if(validityVariantOld.getPriceWithoutTax()!=null){
                bookEntity.setPriceWithoutTax(validityVariantOld.getPriceWithoutTax());
            }
            Intent intent = new Intent(context, BillingDetailsActivity.class);
            intent.putExtra("ITEM", bookEntity);
            context.startActivity(intent);
        } else {
            // Guests see a login notice and go to LoginActivity with the item id as source; unlike
            // the guest dialog in addToCart, no BOOK_ENTITY_FLAG or web URL id is passed.
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(StringRes.login_alert_on_checkout,"login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("IS_CART_READY","false");
            intent.putExtra("sourceId",bookEntity.getBookId());
            intent.putExtra("source","course");
            AppUtils.loginRequested=true;
            context.startActivity(intent);
        }

    }


}
