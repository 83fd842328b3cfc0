/*
 * Mutable Serializable bean for one cart line. It holds identity, price strings, trial and
 * payment-plan settings, and a JSON string of the item. Many fields share names with BookEntity's.
 * The signing flag here is a boxed Boolean that can be null, and every other unset field stays
 * null, false or 0.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * An item in the shopping cart, as the checkout screens and the stored cart read it.
 */
public class ShoppingCartOrderEntity implements Serializable {

    private String itemId;
    /**
     * itemName and title are separate fields; nothing here keeps them equal.
     */
    private String itemName;
    private String itemType;
    private String title;
    private String category;
    private String courseType;
    private String publisher;
    private String thumbnailUrl;
    /**
     * mrp, subTotal, discount and priceWithoutTax are independent strings, not computed from one
     * another. An mrp of "999" and a subTotal of "499" do not make discount "500" unless the
     * producer sets it.
     */
    private String mrp;
    private String subTotal;
    private String discount;
    private String priceWithoutTax;
    /**
     * Only stored; nothing here applies this rate to any price.
     */
    private String finalGstRate;
    private String setupFee;
    /**
     * The flag and the day count are independent: trialDays can be 7 while freeTrial is false, so
     * test the flag first.
     */
    private boolean freeTrial;
    private int trialDays;
    /**
     * Boxed, so it has three states: true, false, and null when unset. getSignRequired returns it
     * as is, and using a null in an if test throws a NullPointerException during unboxing.
     */
    private Boolean signRequired;
    private boolean hasPhysicalGoods;
    private boolean recurringCheckoutV2;
    /**
     * Held as text; nothing here parses it or keeps it in step with the separate fields.
     */
    private String itemJsonObject;
    private String pricingPlanType;
    /**
     * Part-payment settings: totalPayments is 0 and recurPeriod null until set, and nothing checks
     * that totalPayments is positive when the flag is on.
     */
    private boolean actionPartPayment;
    private int totalPayments;
    private String recurPeriod;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public String getFinalGstRate() {
        return finalGstRate;
    }

    public void setFinalGstRate(String finalGstRate) {
        this.finalGstRate = finalGstRate;
    }

    public String getSetupFee() {
        return setupFee;
    }

    public void setSetupFee(String setupFee) {
        this.setupFee = setupFee;
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public void setFreeTrial(boolean freeTrial) {
        this.freeTrial = freeTrial;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public Boolean getSignRequired() {
        return signRequired;
    }

    public void setSignRequired(Boolean signRequired) {
        this.signRequired = signRequired;
    }

    public boolean isHasPhysicalGoods() {
        return hasPhysicalGoods;
    }

    public void setHasPhysicalGoods(boolean hasPhysicalGoods) {
        this.hasPhysicalGoods = hasPhysicalGoods;
    }

    public boolean getRecurringCheckoutV2() {
        return recurringCheckoutV2;
    }

    public void setRecurringCheckoutV2(boolean recurringCheckoutV2) {
        this.recurringCheckoutV2 = recurringCheckoutV2;
    }

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getPricingPlanType() {
        return pricingPlanType;
    }

    public void setPricingPlanType(String pricingPlanType) {
        this.pricingPlanType = pricingPlanType;
    }

    public void setActionPartPayment(boolean actionPartPayment) {
        this.actionPartPayment = actionPartPayment;
    }

    public void setTotalPayments(int totalPayments) {
        this.totalPayments = totalPayments;
    }

    public void setRecurPeriod(String recurPeriod) {
        this.recurPeriod = recurPeriod;
    }
}
