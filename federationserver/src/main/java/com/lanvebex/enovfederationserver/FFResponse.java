/*
 * Wraps at most one group as the answer to a request and converts it to XML text and back. Both
 * written forms place the group directly under their root. The reader takes the first FFGroup
 * anywhere in the text, so it accepts either form.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The answer to a request: one group. toXML() is an FFResponse element; toRichXML() is the
 * outward document, an FFOutcome element; the reader takes either.
 */
public class FFResponse extends FFBase {

    FFGroup group;

    public FFResponse() {
    }

    public FFResponse(Exception e) {
        group = new FFGroup(FFGroup.Type_Status, "Exception");
        group.setStatusCode(1);
        // Falls back to toString() when the message is null, so the status text is always set.
        group.setStatusMsg(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public FFResponse(Reader in) throws SAXException, IOException {
        Element g = (Element) DOM.parse(in).getElementsByTagName("FFGroup").item(0);
        // The group stays null when the text has no FFGroup element.
        if (g != null) group = new FFGroup(g);
    }

    public static FFResponse fromRichXML(String xml) throws SAXException, IOException {
        return new FFResponse(new StringReader(xml));
    }

    public FFGroup setGroup(FFGroup group) {
        this.group = group;
        return group;
    }

    public FFGroup getGroup() {
        return group;
    }

    public String toRichXML() {
        Document doc = DOM.newDocument();
        Element e = doc.createElement("FFOutcome");
        if (group != null) e.appendChild(group.toElement(doc));
        // The element is serialised without being appended to doc, and the XML declaration is
        // prepended by hand.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + DOM.toString(e, false);
    }

    public Document getDocument() throws SAXException, IOException {
        return DOM.toDOM(toRichXML());
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFResponse");
        if (group != null) e.appendChild(group.toElement(doc));
        return e;
    }
}
