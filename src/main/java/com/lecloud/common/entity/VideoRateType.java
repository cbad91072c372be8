/*
 * Download and play rates, each tied to the label matched against a GPC entry's "definition".
 */
package com.lecloud.common.entity;

public enum VideoRateType {
    STANDARD("标清"), HIGH("高清"), SUPER("超清");

    private final String value;

    VideoRateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
