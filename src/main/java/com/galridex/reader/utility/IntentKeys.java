/*
 * String names for Intent extras, kept in one place so sending and receiving screens use identical
 * keys. Most constants are read through getters on the single instance, and some can also be read
 * directly as public constants. The upper-case extras are constants only, and the checkout
 * analytics keys are static methods that return fixed literals.
 */
package com.galridex.reader.utility;

public final class IntentKeys {

    /**
     * The only instance, since the constructor is private; getters are called through it, e.g.
     * IntentKeys.instance.getCourseIdKey().
     */
    public static final IntentKeys instance = new IntentKeys();
    public static final String storeOffersItemKey = "store_offers_item";
    /**
     * Private keys can only be reached through their getters; getStoreHomeEntityKey() yields
     * "store_home_entity".
     */
    private static final String storeHomeEntityKey = "store_home_entity";
    private static final String packageViewAllKey = "package_view_all";
    public static final String eventsObjectKey = "events_object";
    public static final String storeCategoryEntityKey = "store_category_entity";
    public static final String subscriptionDetailsKey = "subscription_details";
    /**
     * Keys mix naming styles: this one, courseId and packageId are camelCase, while most are
     * snake_case. Sender and receiver must use the exact string.
     */
    public static final String recurPeriodKey = "recurPeriod";
    private static final String currencyCodeKey = "currency_code";
    public static final String membershipIdKey = "membership_id";
    private static final String isMembershipKey = "is_membership";
    /**
     * Same literal as the "source" extra that BookPurchaseFlow puts on its login intents.
     */
    public static final String sourceKey = "source";
    private static final String variantsKey = "variants";
    private static final String showCaptionKey = "show_caption";
    private static final String showQualityKey = "show_quality";
    private static final String showSpeedKey = "show_speed";
    private static final String isMembershipNotificationKey = "is_membership_notification";
    private static final String courseIdKey = "courseId";
    private static final String packageIdKey = "packageId";
    private static final String itemPurchasedTypeKey = "item_purchased_type";
    private static final String finalPriceKey = "final_price";
    private static final String amountSavedKey = "amount_saved";
    private static final String walletCoinsAppliedKey = "wallet_coins_applied";
    private static final String promoCodeAppliedKey = "promo_code_applied";
    private static final String planTypeKey = "plan_type";
    public static final String testimonialItemKey = "testimonial_item";
    private static final String hostItemKey = "host_item";
    private static final String filtersListKey = "filters_list";

    /**
     * Upper-case extras with no getter; read these constants directly.
     */
    public static final String searchQueryExtra = "SEARCH_QUERY";
    public static final String isFromSearchExtra = "IS_FROM_SEARCH";
    public static final String positionExtra = "POSITION";
    public static final String isFromAiTabExtra = "IS_FROM_AI_TAB";

    /**
     * Blocks construction from outside, so instance stays the only object.
     */
    private IntentKeys() {
    }

    /**
     * Each getter is final and returns its constant unchanged, whether that constant is public or
     * private.
     */
    public final String getAmountSavedKey() {
        return amountSavedKey;
    }

    public final String getCourseIdKey() {
        return courseIdKey;
    }

    public final String getCurrencyCodeKey() {
        return currencyCodeKey;
    }

    public final String getEventsObjectKey() {
        return eventsObjectKey;
    }

    public final String getFiltersListKey() {
        return filtersListKey;
    }

    public final String getFinalPriceKey() {
        return finalPriceKey;
    }

    public final String getHostItemKey() {
        return hostItemKey;
    }

    public final String getIsMembershipKey() {
        return isMembershipKey;
    }

    public final String getIsMembershipNotificationKey() {
        return isMembershipNotificationKey;
    }

    public final String getItemPurchasedTypeKey() {
        return itemPurchasedTypeKey;
    }

    public final String getMembershipIdKey() {
        return membershipIdKey;
    }

    public final String getPackageIdKey() {
        return packageIdKey;
    }

    public final String getPackageViewAllKey() {
        return packageViewAllKey;
    }

    public final String getPlanTypeKey() {
        return planTypeKey;
    }

    public final String getPromoCodeAppliedKey() {
        return promoCodeAppliedKey;
    }

    public final String getRecurPeriodKey() {
        return recurPeriodKey;
    }

    public final String getShowCaptionKey() {
        return showCaptionKey;
    }

    public final String getShowQualityKey() {
        return showQualityKey;
    }

    public final String getShowSpeedKey() {
        return showSpeedKey;
    }

    public final String getSourceKey() {
        return sourceKey;
    }

    public final String getStoreCategoryEntityKey() {
        return storeCategoryEntityKey;
    }

    public final String getStoreHomeEntityKey() {
        return storeHomeEntityKey;
    }

    /**
     * Returns the same string as the public constant storeOffersItemKey, so either route gives
     * "store_offers_item".
     */
    public final String getStoreOffersItemKey() {
        return storeOffersItemKey;
    }

    public final String getSubscriptionDetailsKey() {
        return subscriptionDetailsKey;
    }

    public final String getTestimonialItemKey() {
        return testimonialItemKey;
    }

    public final String getWalletCoinsAppliedKey() {
        return walletCoinsAppliedKey;
    }

    /** Extras a checkout hands to the post-payment screen for its purchase event. */
    public static String communityCheckoutKey() {
        // Static, so it is called as IntentKeys.communityCheckoutKey() without the instance, and
        // every call returns the same literal.
        return "community_checkout";
    }

    /**
     * The analytics keys below follow the same pattern, one fixed snake_case name per method, e.g.
     * couponCodeKey() gives "coupon_code".
     */
    public static String itemNameKey() {
        return "item_name";
    }

    public static String itemCategoryKey() {
        return "item_category";
    }

    public static String itemTypeKey() {
        return "item_type";
    }

    public static String paymentModeKey() {
        return "payment_mode";
    }

    public static String discountKey() {
        return "discount";
    }

    public static String taxKey() {
        return "tax";
    }

    public static String isTrialKey() {
        return "is_trial";
    }

    public static String isRenewalKey() {
        return "is_renewal";
    }

    public static String couponCodeKey() {
        return "coupon_code";
    }
}
