/*
 * Holds a video's main URL, which can be read, and its definition, which can only be set.
 */
package com.lecloud.common.entity;

public class Video {
    private String main_url;
    private String definition;

    public String getMain_url() {
        return main_url;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
