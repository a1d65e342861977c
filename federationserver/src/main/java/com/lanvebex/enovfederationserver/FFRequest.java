/*
 * Models one request and converts it between XML and objects. read() fills the fields from an
 * FFRequest element, toElement() writes them back, and the copy constructor chains the two to make
 * a deep copy. Inputs keep attributes and parameters interleaved in one Vector and are filtered by
 * class on the way out. SchemaMap splits a request into local ones through the package-level
 * fields, and toSQL() renders a request as a SELECT carrying the condition's placeholders.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A request: an action on a target class or application, the output wanted, a condition and
 * inputs (attributes, parameters and a group).
 */
public class FFRequest extends FFBase {

    String action;
    String target;
    String app;
    String outputName;
    String outputClass;
    /**
     * An empty list means all attributes: toSQL() selects * and addCondToOutputAtts() adds
     * nothing.
     */
    Vector outputAtts = new Vector();
    FFCond condition;
    /**
     * Holds FFAtt and FFParam objects in arrival order; toElement() writes any non-FFAtt entry as
     * an FFParam.
     */
    Vector inputs = new Vector();
    FFGroup inputGroup;

    public FFRequest(String action, String target) {
        this.action = action;
        this.target = target;
    }

    public FFRequest(File file) throws IOException, SAXException {
        InputStream in = new FileInputStream(file);
        try {
            read((Element) DOM.parse(in).getElementsByTagName("FFRequest").item(0));
        } finally {
            in.close();
        }
    }

    /** A deep copy of a request. */
    public FFRequest(FFRequest request) {
        // Serialises the source into a new document and parses it back, so the copy shares no
        // condition, attribute or group objects with the source.
        read(request.getElement());
    }

    public FFRequest(Element e) {
        read(e);
    }

    private void read(Element e) {
        // getAttribute returns an empty string, not null, when ACTION or TARGET is missing.
        action = e.getAttribute("ACTION");
        target = e.getAttribute("TARGET");
        app = att(e, "APP");
        // The OUTPUT attribute is the output name; the OUTPUT child element read below holds the
        // output attributes.
        outputName = att(e, "OUTPUT");
        outputClass = att(e, "CLASS");
        readMeta(e);
        Element out = DOM.getElementByTag(e, "OUTPUT");
        Vector v = out == null ? new Vector() : DOM.getElementsByTag(out, "FFAtt");
        for (int i = 0; i < v.size(); i++) outputAtts.addElement(new FFAtt((Element) v.elementAt(i)));
        Element c = DOM.getElementByTag(e, "FFCond");
        if (c != null) condition = new FFCond(c);
        Element in = DOM.getElementByTag(e, "INPUT");
        // Only the direct children of INPUT are read, in order, so parameters and attributes keep
        // their relative order. With several FFGroup children, the last one wins.
        for (Node n = in == null ? null : in.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("FFAtt")) inputs.addElement(new FFAtt((Element) n));
            else if (n.getNodeName().equals("FFParam"))
                inputs.addElement(new FFParam(att((Element) n, "NAME"), DOM.text((Element) n)));
            else if (n.getNodeName().equals("FFGroup")) inputGroup = new FFGroup((Element) n);
        }
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAction() {
        return action;
    }

    public String getTarget() {
        return target;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String name) {
        outputName = name;
    }

    public String getOutputClass() {
        return outputClass;
    }

    public void setOutputClass(String name) {
        outputClass = name;
    }

    public void addOutputAtt(FFAtt att) {
        outputAtts.addElement(att);
    }

    public FFCond getCondition() {
        return condition;
    }

    public void setCondition(FFCond cond) {
        condition = cond;
    }

    public void addInputAtt(FFAtt att) {
        inputs.addElement(att);
    }

    public FFAtt getInputAtt(String name) {
        Vector v = getInputAtts();
        for (int i = 0; i < v.size(); i++)
            if (((FFAtt) v.elementAt(i)).getName().equals(name)) return (FFAtt) v.elementAt(i);
        return null;
    }

    public Vector getInputAtts() {
        return inputsOf(FFAtt.class);
    }

    public void addInputParam(FFParam param) {
        inputs.addElement(param);
    }

    public Vector getInputParams() {
        return inputsOf(FFParam.class);
    }

    private Vector inputsOf(Class type) {
        Vector v = new Vector();
        for (int i = 0; i < inputs.size(); i++)
            if (type.isInstance(inputs.elementAt(i))) v.addElement(inputs.elementAt(i));
        return v;
    }

    public String getInputParamValue(String name) {
        Vector v = getInputParams();
        for (int i = 0; i < v.size(); i++)
            if (name.equals(((FFParam) v.elementAt(i)).getName())) return ((FFParam) v.elementAt(i)).getValue();
        return null;
    }

    public String getInputParamValue(String name, String defaultValue) {
        String value = getInputParamValue(name);
        return value == null ? defaultValue : value;
    }

    public void setInputGroup(FFGroup group) {
        inputGroup = group;
    }

    /** True when an attribute of the condition waits for values from another request. */
    public boolean isCorrelatedQuery() {
        Vector atts = condition == null ? new Vector() : condition.getAllAtts();
        for (int i = 0; i < atts.size(); i++)
            if (((FFAtt) atts.elementAt(i)).getMetaValues("Correlated").size() > 0) return true;
        return false;
    }

    /** Adds the condition's attributes to the named outputs; no named output means all. */
    public void addCondToOutputAtts() {
        // An empty output list already means every attribute, so adding names would narrow it.
        if (condition == null || outputAtts.isEmpty()) return;
        Vector atts = condition.getAllAtts();
        for (int i = 0; i < atts.size(); i++) {
            String name = ((FFAtt) atts.elementAt(i)).getName();
            // Outputs [A] with condition attributes A, B, B give [A, B]. The lookup sees names
            // added earlier in the loop, so duplicates are skipped.
            if (getOutputAtt(name) == null) outputAtts.addElement(new FFAtt(name));
        }
    }

    FFAtt getOutputAtt(String name) {
        for (int i = 0; i < outputAtts.size(); i++)
            if (((FFAtt) outputAtts.elementAt(i)).getName().equals(name)) return (FFAtt) outputAtts.elementAt(i);
        return null;
    }

    public String toSQL() {
        StringBuffer sb = new StringBuffer("SELECT ");
        for (int i = 0; i < outputAtts.size(); i++)
            sb.append(i > 0 ? ", " : "").append(((FFAtt) outputAtts.elementAt(i)).getName());
        if (outputAtts.isEmpty()) sb.append("*");
        sb.append(" FROM ").append(target);
        // A condition with no children adds no WHERE. Outputs A and B on target T, with an ALL
        // condition holding one two-valued attribute X, give SELECT A, B FROM T WHERE (X = ? OR X
        // = ?).
        if (condition != null && !condition.getChildren().isEmpty()) sb.append(" WHERE ").append(condition.toSQL());
        return sb.toString();
    }

    public Element getElement() {
        // A fresh document is made on each call, so the returned element belongs to no other tree.
        Document doc = DOM.newDocument();
        doc.appendChild(toElement(doc));
        return doc.getDocumentElement();
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFRequest");
        setAtt(e, "ACTION", action);
        setAtt(e, "TARGET", target);
        setAtt(e, "APP", app);
        setAtt(e, "OUTPUT", outputName);
        setAtt(e, "CLASS", outputClass);
        // OUTPUT and INPUT are written even when empty, and read() turns them back into empty
        // lists.
        Element out = (Element) e.appendChild(doc.createElement("OUTPUT"));
        for (int i = 0; i < outputAtts.size(); i++) out.appendChild(((FFAtt) outputAtts.elementAt(i)).toElement(doc));
        if (condition != null) e.appendChild(condition.toElement(doc));
        Element in = (Element) e.appendChild(doc.createElement("INPUT"));
        for (int i = 0; i < inputs.size(); i++) {
            Object o = inputs.elementAt(i);
            if (o instanceof FFAtt) {
                in.appendChild(((FFAtt) o).toElement(doc));
            } else {
                Element p = textElement(doc, "FFParam", ((FFParam) o).getValue());
                setAtt(p, "NAME", ((FFParam) o).getName());
                in.appendChild(p);
            }
        }
        // The group goes after every attribute and parameter inside INPUT.
        if (inputGroup != null) in.appendChild(inputGroup.toElement(doc));
        return e;
    }
}
