/*
 * Three constants, each holding a fixed lowercase string label that getLabel returns.
 */
package com.valvilor.android.edeally.util;

public enum DataType {
    DEAL("deal"),
    SIGN("sign"),
    LOTTERY("lottery");

    private String label;

    public String getLabel() {
        return this.label;
    }

    DataType(String label) {
        this.label = label;
    }
}
