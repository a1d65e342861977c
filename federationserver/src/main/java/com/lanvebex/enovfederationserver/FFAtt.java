/*
 * Models one attribute of the framework's XML objects and converts it to and from an FFAtt
 * element. The public constructors all delegate to the four-argument one, which stores at most one
 * initial value. The package-private Element constructor reads NAME, TYPE, OPERATOR, KEY, the META
 * children and each FFValue child. copy duplicates an attribute under a new name, and toElement
 * writes the same fields back out.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A named attribute holding zero or more values, with a type, an operator and a key flag. */
public class FFAtt extends FFBase {

    String name;
    String type;
    String operator;
    boolean key = false;
    /**
     * FFValue objects in insertion order; getValue returns the first one.
     */
    Vector values = new Vector();

    public FFAtt(String name) {
        this(name, null, null, null);
    }

    public FFAtt(String name, String value) {
        this(name, value, null, null);
    }

    public FFAtt(String name, String value, String type) {
        this(name, value, type, null);
    }

    public FFAtt(String name, String value, String type, String operator) {
        this.name = name;
        this.type = type;
        this.operator = operator;
        // A null value leaves the list empty instead of storing a null entry, so getValue then
        // returns null.
        if (value != null) values.addElement(new FFValue(value));
    }

    FFAtt(Element e) {
        this(att(e, "NAME"), null, att(e, "TYPE"), att(e, "OPERATOR"));
        // Only the exact string true sets the flag; any other value, or a missing KEY, leaves it
        // false.
        key = "true".equals(att(e, "KEY"));
        readMeta(e);
        Vector v = DOM.getElementsByTag(e, "FFValue");
        for (int i = 0; i < v.size(); i++)
            values.addElement(new FFValue(DOM.text((Element) v.elementAt(i))));
    }

    /** A copy of this attribute under another name. */
    FFAtt copy(String newName) {
        FFAtt a = new FFAtt(newName, null, type, operator);
        a.key = key;
        // The Vector is cloned, so adding values to the copy leaves this attribute's list
        // unchanged; the FFValue objects themselves are shared by both.
        a.values = (Vector) values.clone();
        a.copyMeta(this);
        return a;
    }

    public String getName() {
        return name;
    }

    public FFValue getValue() {
        // Returns the first value, or null when there are none.
        return values.isEmpty() ? null : (FFValue) values.firstElement();
    }

    public void addValue(FFValue value) {
        values.addElement(value);
    }

    public boolean isKey() {
        return key;
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFAtt");
        setAtt(e, "NAME", name);
        setAtt(e, "TYPE", type);
        setAtt(e, "OPERATOR", operator);
        // KEY is written only when the flag is true, matching the reader's default of false.
        if (key) e.setAttribute("KEY", "true");
        for (int i = 0; i < values.size(); i++)
            e.appendChild(textElement(doc, "FFValue", ((FFValue) values.elementAt(i)).getValue()));
        return e;
    }
}
