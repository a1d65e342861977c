/*
 * Shared base of the framework's XML object classes. It keeps meta values as name-to-list entries
 * and renders an object as XML strings in two forms, chosen by the flag passed to DOM.toString, or
 * as a UTF-8 file. Subclasses build their element in toElement, calling start to get a new element
 * that already holds the META children. When reading an element they call readMeta to put those
 * children back into the table. toXML, toText and save each render toElement into a fresh
 * document.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the framework's XML objects: meta values and the XML, text and file forms.
 */
public abstract class FFBase {

    /**
     * Maps each meta name to a Vector of String values; setMeta replaces a name's values while
     * readMeta appends to them.
     */
    Hashtable meta = new Hashtable();

    /** Builds this object's element in the given document. */
    abstract Element toElement(Document doc);

    public String toXML() {
        return DOM.toString(toElement(DOM.newDocument()), false);
    }

    public String toText() {
        return DOM.toString(toElement(DOM.newDocument()), true);
    }

    public void save(File file) throws IOException {
        // Encoded as UTF-8 to match the declaration written on the next line.
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write(toText());
        w.close();
    }

    public void setMeta(String name, String value) {
        Vector v = new Vector();
        // Replaces any earlier values for the name with a one-element list.
        v.addElement(value);
        meta.put(name, v);
    }

    public Vector getMetaValues(String name) {
        Vector v = (Vector) meta.get(name);
        // Returns a clone, or a new empty Vector for an unknown name, so changing the result never
        // changes the stored list.
        return v == null ? new Vector() : (Vector) v.clone();
    }

    public void clearMeta(String name) {
        meta.remove(name);
    }

    /** A new element for this object, holding its meta values. */
    Element start(Document doc, String tag) {
        Element e = doc.createElement(tag);
        // Hashtable key order is unspecified, so META elements of different names can come out in
        // any order; the values of one name keep their list order.
        for (Enumeration names = meta.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            Vector v = (Vector) meta.get(name);
            for (int i = 0; i < v.size(); i++) {
                Element m = doc.createElement("META");
                m.setAttribute("NAME", name);
                m.appendChild(doc.createTextNode((String) v.elementAt(i)));
                e.appendChild(m);
            }
        }
        return e;
    }

    void readMeta(Element e) {
        Vector v = DOM.getElementsByTag(e, "META");
        for (int i = 0; i < v.size(); i++) {
            Element m = (Element) v.elementAt(i);
            String name = m.getAttribute("NAME");
            // Appends instead of replacing, so two META children with the same NAME give a
            // two-value list.
            if (!meta.containsKey(name)) meta.put(name, new Vector());
            ((Vector) meta.get(name)).addElement(DOM.text(m));
        }
    }

    void copyMeta(FFBase from) {
        for (Enumeration names = from.meta.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            // Each list is cloned so the two objects do not share it; a name already present here
            // is overwritten, and names present only here are kept.
            meta.put(name, ((Vector) from.meta.get(name)).clone());
        }
    }

    static void setAtt(Element e, String name, String value) {
        // A null value means the XML attribute is left out.
        if (value != null) e.setAttribute(name, value);
    }

    static String att(Element e, String name) {
        // Returns null for an absent attribute instead of the empty string that getAttribute
        // gives.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static Element textElement(Document doc, String tag, String text) {
        Element e = doc.createElement(tag);
        // With null text the element is left empty.
        if (text != null) e.appendChild(doc.createTextNode(text));
        return e;
    }
}
