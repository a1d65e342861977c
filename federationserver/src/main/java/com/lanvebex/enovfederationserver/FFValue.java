package com.lanvebex.enovfederationserver;

/** One value of an attribute, or the text of a data group. */
public class FFValue {

    private String value;

    public FFValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
