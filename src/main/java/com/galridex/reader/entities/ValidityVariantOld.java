/*
 * Holds the pricing of one variant option as plain values. The amounts (price, MRP, discount,
 * price without tax, setup fee, one-time price) are kept as unparsed strings, while the trial
 * flag, trial days and number of payments are primitives. Most fields have a getter and a setter,
 * but the plan type, recurring period, payment count and one-time price have getters only, so
 * nothing in this class assigns them. Being Serializable, it can be passed in a Bundle.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A pricing option of a product variant: price, validity label, trial and setup fee.
 */
public class ValidityVariantOld implements Serializable {

    private String id;
    private String label;
    private String price;
    private String mrp;
    private String discount;
    private String priceWithoutTax;
    private String setupFee;
    /**
     * Primitive fields default to false and 0 when never set, so a variant without trial data
     * reads as no trial of zero days.
     */
    private boolean freeTrial;
    private int trialDays;
    /** FREE, ONE_TIME, RECURRING or INSTALMENT. */
    private String pricingPlanType;
    /** An instalment plan's period (monthly, weekly), its number of payments and its one-time total. */
    private String recurPeriod;
    private int totalPayments;
    private String oneTimePrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    public String getPricingPlanType() {
        return pricingPlanType;
    }

    public String getRecurPeriod() {
        return recurPeriod;
    }

    public int getTotalPayments() {
        return totalPayments;
    }

    public String getOneTimePrice() {
        return oneTimePrice;
    }
}
