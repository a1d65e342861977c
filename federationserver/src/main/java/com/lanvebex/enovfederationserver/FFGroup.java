/*
 * Carries one result or input group: a type, a name, a status, a list of objects and an optional
 * payload held either as bytes or as text. read() fills the fields from an FFGroup element, and
 * toElement() writes them back with the bytes base64-encoded inside FFData and the text inside
 * FFValue. Each payload setter clears the other form. getData() returns text as UTF-8 bytes, so
 * callers need handle only one form.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** A named group of objects (or of data) of a type, with a status code and message. */
public class FFGroup extends FFBase {

    /**
     * Values for the type written as TYPE: a status-only group, a group of objects, or a group
     * carrying a data payload.
     */
    public static final String Type_Status = "STAT";
    public static final String Type_Object = "OBJ";
    public static final String Type_Data = "DATA";

    String type;
    String name;
    int statusCode = 0;
    String statusMsg;
    Vector objects = new Vector();
    FFData data;
    FFValue text;

    public FFGroup(String type) {
        this(type, null);
    }

    public FFGroup(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /** Reads a group file: an FFGroup element, as root or as the first one in the file. */
    public FFGroup(File file) throws IOException, SAXException {
        InputStream in = new FileInputStream(file);
        try {
            // getElementsByTagName searches in document order. A file whose root is FFGroup
            // therefore yields that root, and any other file yields its first nested FFGroup.
            read((Element) DOM.parse(in).getElementsByTagName("FFGroup").item(0));
        } finally {
            in.close();
        }
    }

    FFGroup(Element e) {
        read(e);
    }

    private void read(Element e) {
        type = att(e, "TYPE");
        name = att(e, "NAME");
        String code = att(e, "STATUS");
        // The text is parsed after trimming, so " 2 " gives 2. A missing STATUS keeps the default
        // 0, and non-numeric text throws NumberFormatException.
        if (code != null) setStatusCode(code);
        statusMsg = att(e, "MSG");
        readMeta(e);
        Vector v = DOM.getElementsByTag(e, "FFObject");
        for (int i = 0; i < v.size(); i++) objects.addElement(new FFObject((Element) v.elementAt(i)));
        Element d = DOM.getElementByTag(e, "FFData");
        // The MIME decoder ignores line breaks inside the base64 text, so wrapped payloads decode
        // the same as the single-line output of toElement().
        if (d != null) data = new FFData(Base64.getMimeDecoder().decode(DOM.text(d)));
        Element t = DOM.getElementByTag(e, "FFValue");
        if (t != null) text = new FFValue(DOM.text(t));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return objects.size();
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public void setStatusCode(String code) {
        statusCode = Integer.parseInt(code.trim());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String msg) {
        statusMsg = msg;
    }

    public void addObject(FFObject obj) {
        objects.addElement(obj);
    }

    public Vector getObjects() {
        return objects;
    }

    /** The group's data as bytes, whether it was set as bytes or as text. */
    public FFData getData() {
        if (data == null && text != null && text.getValue() != null)
            return new FFData(text.getValue().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    public void setData(FFData data) {
        this.data = data;
        this.text = null;
    }

    public void setData(FFValue text) {
        this.text = text;
        this.data = null;
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFGroup");
        setAtt(e, "TYPE", type);
        setAtt(e, "NAME", name);
        // SIZE is the object count at write time and is not read back; read() counts the FFObject
        // elements instead.
        e.setAttribute("SIZE", "" + getSize());
        e.setAttribute("STATUS", "" + statusCode);
        setAtt(e, "MSG", statusMsg);
        for (int i = 0; i < objects.size(); i++) e.appendChild(((FFObject) objects.elementAt(i)).toElement(doc));
        if (data != null && data.getData() != null)
            e.appendChild(textElement(doc, "FFData", Base64.getEncoder().encodeToString(data.getData())));
        if (text != null) e.appendChild(textElement(doc, "FFValue", text.getValue()));
        return e;
    }
}
