/*
 * Holds a name and value pair, which FFRequest reads from an FFParam element's NAME attribute and
 * text.
 */
package com.lanvebex.enovfederationserver;

/** A named input parameter of a request. */
public class FFParam {

    private String name;
    private String value;

    public FFParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
