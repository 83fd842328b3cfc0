/*
 * Mutable Serializable bean that gathers what checkout and the library row need about one store
 * item: identity, pricing strings, trial and payment-plan flags, variants, and eBook fields. All
 * money values are strings, so any arithmetic needs parsing by the reader. Unset fields stay null,
 * false or 0. bookJsonObject holds a JSON string alongside the parsed fields, and nothing here
 * keeps the two in step.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A store item (course, eBook, package, membership...) on its way to checkout.
 */
public class BookEntity implements Serializable {

    /**
     * Set separately from webUrlId and bookIdExist; nothing here derives one id from another.
     */
    private String bookId;
    private String title;
    private String category;
    private String courseType;
    private String productType;
    private String webUrlId;
    /**
     * Money values are unparsed text. Comparing them as strings misorders them: "1000" sorts
     * before "499", so parse them before any comparison.
     */
    private String price;
    private String mrp;
    private String discount;
    private String priceWithoutTax;
    /**
     * Only stored. Nothing here applies this rate to priceWithoutTax, so price and priceWithoutTax
     * are independent and may disagree.
     */
    private String finalGstRate;
    private String setupFee;
    /**
     * The flag and the day count are independent: trialDays can be 7 while freeTrial is false, so
     * readers should test the flag first.
     */
    private boolean freeTrial;
    private int trialDays;
    private boolean hasPricingPlanV2;
    private String bookJsonObject;
    /**
     * The setter stores the list reference and the getter returns it, so changes made through
     * either alter this entity. The list is null until set. Serialization succeeds only if the
     * list implementation is itself serializable.
     */
    private List<ProductVariantOld> productVariants;
    private String thumbnailUrl;
    private boolean hasPhysicalGoods;
    private String publisher;
    private String description;
    /**
     * Part-payment settings: a flag, a payment count that is 0 until set, and a period string that
     * is null until set. Nothing checks that totalPayments is positive when the flag is on.
     */
    private boolean actionPartPayment;
    private int totalPayments;
    private String recurPeriod;
    private String pricingPlanType;
    /**
     * A primitive, so it defaults to false. ShoppingCartOrderEntity's signRequired is a Boolean
     * that may be null, so copying that value into this field needs a null check to avoid an
     * unboxing NullPointerException.
     */
    private boolean eSignRequired;
    private boolean recurringCheckoutV2;
    /** An eBook's authors, its type (fixed, reflow or pdf), the id its content goes by, and its
     * download state as the library row labels it ("Download", "Downloading" or "Remove"). */
    private String author;
    private String bookType;
    private String bookIdExist;
    /**
     * Stored as given; nothing here limits it to the labels the library row uses.
     */
    private String donloadStatus;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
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

    public boolean isHasPricingPlanV2() {
        return hasPricingPlanV2;
    }

    public void setHasPricingPlanV2(boolean hasPricingPlanV2) {
        this.hasPricingPlanV2 = hasPricingPlanV2;
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    public List<ProductVariantOld> getProductVariants() {
        return productVariants;
    }

    public void setProductVariants(List<ProductVariantOld> productVariants) {
        this.productVariants = productVariants;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isHasPhysicalGoods() {
        return hasPhysicalGoods;
    }

    public void setHasPhysicalGoods(boolean hasPhysicalGoods) {
        this.hasPhysicalGoods = hasPhysicalGoods;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActionPartPayment() {
        return actionPartPayment;
    }

    public void setActionPartPayment(boolean actionPartPayment) {
        this.actionPartPayment = actionPartPayment;
    }

    public int getTotalPayments() {
        return totalPayments;
    }

    public void setTotalPayments(int totalPayments) {
        this.totalPayments = totalPayments;
    }

    public String getRecurPeriod() {
        return recurPeriod;
    }

    public void setRecurPeriod(String recurPeriod) {
        this.recurPeriod = recurPeriod;
    }

    public String getPricingPlanType() {
        return pricingPlanType;
    }

    public void setPricingPlanType(String pricingPlanType) {
        this.pricingPlanType = pricingPlanType;
    }

    public boolean iseSignRequired() {
        return eSignRequired;
    }

    public void setESignRequired(boolean eSignRequired) {
        this.eSignRequired = eSignRequired;
    }

    public boolean isRecurringCheckoutV2() {
        return recurringCheckoutV2;
    }

    public void setRecurringCheckoutV2(boolean recurringCheckoutV2) {
        this.recurringCheckoutV2 = recurringCheckoutV2;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }
}
