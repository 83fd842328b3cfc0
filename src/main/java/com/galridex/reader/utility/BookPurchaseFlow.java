/*
 * Checks that the organisation's session settings allow checkout. It then sends the user to a
 * checkout screen, or first offers login or sign-up when the user is logged out and the gateway is
 * outside the direct list. proceedToPaymentGateway copies the book entity's price, tax, plan and
 * display fields into a ShoppingCartOrderEntity, which is the only thing handed to the checkout
 * screen. The session's checkoutV2 flag picks the screen: OrderDetailsActivity with a purchase
 * analytics event, or SingleClickCheckoutActivity without one. Both dialog helpers set the shared
 * AppUtils.loginRequested flag before opening LoginActivity.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.onboarding.activities.LoginActivity;

import resources.StringRes;

/**
 * Starts the checkout of a book or course, asking for login or sign-up where needed.
 */
public abstract class BookPurchaseFlow {

    /**
     * Dismisses the dialog, sets the shared AppUtils.loginRequested flag, then opens LoginActivity
     * with the item id as sourceId and source "course". IS_CART_READY is sent as the string
     * "false", not a boolean, so the receiving screen must read it as a string extra.
     */
    private static void launchLoginFromDialog(Context context, boolean bookEntityFlag, BookEntity bookEntity, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.loginRequested = true;
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("IS_CART_READY", "false");
        i.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        i.putExtra("sourceId", bookEntity.getBookId());
        i.putExtra("source", "course");
        context.startActivity(i);
    }

    /**
     * Same as launchLoginFromDialog except that it adds IS_SIGN_UP true, so the login screen gets
     * the sign-up request along with the same item extras.
     */
    private static void launchSignUpFromDialog(Context context, BookEntity bookEntity,
                                               boolean bookEntityFlag, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.loginRequested = true;
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("IS_SIGN_UP", true);
        i.putExtra("sourceId", bookEntity.getBookId());
        i.putExtra("source", "course");
        i.putExtra("IS_CART_READY", "false");
        i.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        context.startActivity(i);
    }

    /**
     * Package-private step once all checks have passed: maps the book onto a cart order, then
     * starts one checkout activity with it as the ITEM extra. checkoutV2 is read from the session
     * with false passed as the fallback.
     */
    static void proceedToPaymentGateway(Context context, BookEntity bookEntity) {
        SessionUtility su = SessionUtility.getInstance(context);
        boolean checkoutV2 = su.getResponseFlagOr("checkoutV2", false);
        Log.d("llmlmlmlmlmlm", "proceedToPaymentGateway: " + bookEntity.isActionPartPayment());

        Intent singleClickIntent;
        ShoppingCartOrderEntity cartOrderEntity = new ShoppingCartOrderEntity();
        cartOrderEntity.setItemJsonObject(bookEntity.getBookJsonObject());
        cartOrderEntity.setActionPartPayment(bookEntity.isActionPartPayment());
        cartOrderEntity.setDiscount(bookEntity.getDiscount());
        cartOrderEntity.setItemName(bookEntity.getTitle());
        cartOrderEntity.setMrp(bookEntity.getMrp());
        cartOrderEntity.setPriceWithoutTax(bookEntity.getPriceWithoutTax());
        cartOrderEntity.setSubTotal(bookEntity.getPrice());
        cartOrderEntity.setItemId(bookEntity.getBookId());
        cartOrderEntity.setItemType(bookEntity.getProductType());
        cartOrderEntity.setCourseType(bookEntity.getCourseType());
        cartOrderEntity.setThumbnailUrl(bookEntity.getThumbnailUrl());
        cartOrderEntity.setPublisher(bookEntity.getPublisher());
        cartOrderEntity.setTitle(bookEntity.getTitle());
        cartOrderEntity.setCategory(bookEntity.getCategory());
        cartOrderEntity.setHasPhysicalGoods(bookEntity.isHasPhysicalGoods());
        cartOrderEntity.setTotalPayments(bookEntity.getTotalPayments());
        cartOrderEntity.setRecurPeriod(bookEntity.getRecurPeriod());
        cartOrderEntity.setPricingPlanType(bookEntity.getPricingPlanType());
        cartOrderEntity.setFinalGstRate(bookEntity.getFinalGstRate());
        cartOrderEntity.setSignRequired(bookEntity.iseSignRequired());
        // Trial and setup-fee fields are copied only for recurring checkout v2 items; for any
        // other item these setters are not called and the cart entity keeps its starting values.
        if (bookEntity.isRecurringCheckoutV2()) {
            cartOrderEntity.setFreeTrial(bookEntity.isFreeTrial());
            cartOrderEntity.setTrialDays(bookEntity.getTrialDays());
            cartOrderEntity.setSetupFee(bookEntity.getSetupFee());
            cartOrderEntity.setRecurringCheckoutV2(true);
        }

        // checkoutV2 path: the order-details screen, plus an analytics purchase event.
        if (checkoutV2) {
            singleClickIntent = new Intent(context, OrderDetailsActivity.class);
            singleClickIntent.putExtra("ITEM", cartOrderEntity);
            try {
                // Multiple variants means more than one; a null list or a single variant counts as
                // false.
                boolean multipleVariants = bookEntity.getProductVariants() != null
                        && bookEntity.getProductVariants().size() > 1;
                // A course type of "package" marks the event as a package purchase and also passes
                // the book id as the package id; otherwise that id is null. The plan is
                // "recurring" for recurring checkout v2, else "otp". The price string is parsed
                // here, so "499" gives 499.0. A non-numeric price such as "" throws
                // NumberFormatException, which is caught: the event is skipped, but checkout still
                // starts.
                AnalyticsHelper.instance.trackPurchase(bookEntity.getBookId(),
                        bookEntity.getCourseType().equals("package"),
                        bookEntity.getCourseType().equals("package") ? bookEntity.getBookId() : null,
                        Double.parseDouble(bookEntity.getPrice()), cartOrderEntity.getRecurringCheckoutV2() ? "recurring" : "otp",
                        su.getOrganisationCountryCode(), null, multipleVariants, su.isWallet(), null, null);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            singleClickIntent = new Intent(context, SingleClickCheckoutActivity.class);
            singleClickIntent.putExtra("ITEM", cartOrderEntity);
        }
        // Runs after either branch and starts the activity chosen above.
        context.startActivity(singleClickIntent);
    }

    /**
     * Main purchase entry point.
     */
    public static void processBookPurchase(BookEntity bookEntity, final Context context, final boolean bookEntityFlag) {
        // A null entity ends the flow silently, with no dialog.
        if (bookEntity == null) return;

        SessionUtility su = SessionUtility.getInstance(context);
        String organisationPaymentGateway = su.getOrganisationPaymentGateway();
        final ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // A non-KYC wallet lets checkout go ahead even without a payment gateway.
        boolean proKyc = su.getResponseFlagOr("nonKycWallet", false);
        // Checkout needs a payment gateway or a non-KYC wallet
        if ((organisationPaymentGateway == null || organisationPaymentGateway.isEmpty()) && !proKyc) {
            SharedStateKt.showAlertDialog(context, appLevel.getString(StringRes.error, "error"), appLevel.getString(StringRes.pgmissing, "pgmissing"));
            return;
        }
        // Recurring checkout v2 needs a gateway whose name occurs in the text "razorpay,stripe".
        // The test is a substring match on that joined string, not a lookup in a list.
        if (bookEntity.isRecurringCheckoutV2() && !"razorpay,stripe".contains(organisationPaymentGateway)) {
            String supportEmailBCC = su.getResponseString("supportEmailBCC");
            // An empty session BCC address falls back to the constant support address, which is
            // then filled into the localized error message.
            String supportEmail = supportEmailBCC.isEmpty() ? AppConstants.supportEmail : supportEmailBCC;
            SharedStateKt.showAlertDialog(context, appLevel.getString(StringRes.error, "error"),
                    appLevel.getLocalizedString(StringRes.recurring_pg_missing, "recurring_pg_missing", supportEmail));
            return;
        }
        // Logged-in users go straight to checkout.
        if (su.isLoggedIn()) {
            proceedToPaymentGateway(context, bookEntity);
        } else {
            // Logged-out users also go straight to checkout when the gateway name occurs in this
            // comma-joined text; with any other gateway they must log in or sign up first.
            if ("instamojo,razorpay,stripe,cashfree,inicis".contains(organisationPaymentGateway)) {
                proceedToPaymentGateway(context, bookEntity);
            } else {
                // Cancelable dialog with Login as the neutral button and Sign up as the negative
                // one; dismissing it starts nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ApplicationLevel.getInstance().getString(StringRes.add_course_to_library, "add_course_to_library"))
                        .setMessage(ApplicationLevel.getInstance().getString(StringRes.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(appLevel.getString(StringRes.login, "login"), (dialog, which) -> launchLoginFromDialog(context, bookEntityFlag, bookEntity, dialog, which))
                        .setNegativeButton(appLevel.getString(StringRes.sign_up, "sign_up"), (dialog, which) -> launchSignUpFromDialog(context, bookEntity, bookEntityFlag, dialog, which))
                        .show();
            }
        }
    }

    /** Public call site. */
    public static void startBookPurchase(BookEntity bookEntity, final Context context, final boolean bookEntityFlag) {
        // Delegates unchanged to processBookPurchase.
        processBookPurchase(bookEntity, context, bookEntityFlag);
    }
}
