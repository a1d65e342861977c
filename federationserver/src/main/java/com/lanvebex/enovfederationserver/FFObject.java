/*
 * Represents one typed object as an ordered list of attributes, read from and written to an
 * FFObject element. Attribute lookup is by exact name, and the first match wins.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An object of a type, holding attributes. */
public class FFObject extends FFBase {

    String type;
    Vector atts = new Vector();

    public FFObject(String type) {
        this.type = type;
    }

    FFObject(Element e) {
        this(att(e, "TYPE"));
        readMeta(e);
        Vector v = DOM.getElementsByTag(e, "FFAtt");
        for (int i = 0; i < v.size(); i++) atts.addElement(new FFAtt((Element) v.elementAt(i)));
    }

    public String getType() {
        return type;
    }

    public void addAtt(FFAtt att) {
        atts.addElement(att);
    }

    /** A copy of the list, so callers may delete attributes while they walk it. */
    public Vector getAtts() {
        return (Vector) atts.clone();
    }

    public void deleteAtt(FFAtt att) {
        // Removes only the first element equal to att.
        atts.removeElement(att);
    }

    FFAtt getAtt(String name) {
        for (int i = 0; i < atts.size(); i++) {
            FFAtt a = (FFAtt) atts.elementAt(i);
            // Returns the first attribute of that name, or null; FFCond and SchemaMap treat the
            // null as a missing attribute.
            if (a.getName().equals(name)) return a;
        }
        return null;
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFObject");
        setAtt(e, "TYPE", type);
        for (int i = 0; i < atts.size(); i++) e.appendChild(((FFAtt) atts.elementAt(i)).toElement(doc));
        return e;
    }
}
