/*
 * Deal pricing kinds, each paired with the lowercase string that getName returns.
 */
package com.valvilor.android.edeally.model;

public enum DealType {
    FIXED_PRICE("fixed_price"),
    UNDEFINED_PRICE("undefined_price");

    private String name;
    public String getName() { return name; }

    DealType(String name) {
        this.name = name;
    }
}
