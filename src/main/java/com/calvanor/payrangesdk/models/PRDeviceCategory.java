/*
 * Category, subcategory and service location of a machine, each a free string with a getter and a
 * setter; no value is checked or limited here.
 */
package com.calvanor.payrangesdk.models;

public class PRDeviceCategory {

    private String category;
    private String subCategory;
    private String serviceLocation;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getServiceLocation() {
        return serviceLocation;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }
}
