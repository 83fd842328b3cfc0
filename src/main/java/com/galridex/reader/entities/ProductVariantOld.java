/*
 * Serializable product variant holding an id, a type string and its list of validity variants.
 * selected defaults to false until setSelected runs.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A product variant of a store item, with its validity (pricing) variants.
 */
public class ProductVariantOld implements Serializable {

    private String id;
    private String productType;
    /**
     * The setter stores the reference and the getter returns it, so edits made through the
     * returned list change this variant. It is null until set, and serialization needs the list
     * and its items to be serializable.
     */
    private List<ValidityVariantOld> validityVariants;
    /** Whether the user picked this variant in the plan list (kept on the device only). */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public List<ValidityVariantOld> getValidityVariants() {
        return validityVariants;
    }

    public void setValidityVariants(List<ValidityVariantOld> validityVariants) {
        this.validityVariants = validityVariants;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
