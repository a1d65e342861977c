/*
 * Runs XSLT transforms with Xalan over a stylesheet and an input document held as strings. A
 * caller sets the stylesheet text, either directly or by loading a named file or class-path
 * resource, then the input XML and any parameters, and calls doXSLT. doXSLT parses both strings to
 * DOM, builds a transformer, passes it every stored parameter and returns the serialized result.
 * Parameters accumulate in one table across calls and are never cleared, so a reused instance
 * keeps those from earlier runs.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XSLT through Xalan. Stylesheets and process files are read by name: a file relative to the
 * working directory when there is one, else a class-path resource.
 */
public class XSLTransform {

    /**
     * Maps parameter name to value. Being a Hashtable, it accepts neither null names nor null
     * values, and a later put under the same name replaces the earlier value.
     */
    private Hashtable params = new Hashtable();
    private String xsl = null;
    private String xml = null;

    public XSLTransform() {
    }

    /** The text of the named file or resource, or null when neither exists. */
    public static String loadXSLCode(String name) throws IOException {
        // A plain file wins over a class-path resource of the same name; a directory fails isFile
        // and falls through to the resource look-up.
        File file = new File(name);
        InputStream in = null;
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else {
            URL url = XSLTransform.class.getClassLoader().getResource(name);
            if (url == null) return null;
            in = url.openStream();
        }
        // The bytes are always decoded as UTF-8, whatever encoding the file declares.
        return read(new InputStreamReader(in, "UTF-8"));
    }

    private static String read(Reader in) throws IOException {
        StringWriter w = new StringWriter();
        char[] buf = new char[4096];
        int n;
        while ((n = in.read(buf)) >= 0) w.write(buf, 0, n);
        in.close();
        return w.toString();
    }

    public void setXSLParam(String name, String value) {
        params.put(name, value);
    }

    public void setXSLParams(Hashtable table) {
        params.putAll(table);
    }

    /**
     * The request's inputs as parameters: each attribute or parameter by its name, and the
     * INPUT element itself as the node-set parameter "INPUT".
     */
    public void setXSLParams(Element request) {
        Element in = DOM.getElementByTag(request, "INPUT");
        if (in == null) return;
        for (Node n = in.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only children whose node name is exactly FFAtt or FFParam count; text nodes report
            // "#text", and prefixed element names do not match.
            if (n.getNodeName().equals("FFAtt")) {
                Element v = DOM.getElementByTag((Element) n, "FFValue");
                // An FFAtt without an FFValue child gives an empty string; with several FFValue
                // children only the first is used.
                setXSLParam(((Element) n).getAttribute("NAME"), v == null ? "" : DOM.text(v));
            } else if (n.getNodeName().equals("FFParam")) {
                setXSLParam(((Element) n).getAttribute("NAME"), DOM.text((Element) n));
            }
        }
        // Put last, so an input itself named INPUT is replaced by the element; the value is a DOM
        // node, which the stylesheet receives as a node-set.
        params.put("INPUT", in);
    }

    public void setXSLInput(String xsl) {
        this.xsl = xsl;
    }

    public void setXMLInput(String xml) {
        this.xml = xml;
    }

    /** Loads the named stylesheet and uses it. */
    public String getXSLCode(String name) throws IOException {
        // Replaces any stylesheet set before; an unknown name turns the null from loadXSLCode into
        // an IOException.
        xsl = loadXSLCode(name);
        if (xsl == null) throw new IOException("Stylesheet not found: " + name);
        return xsl;
    }

    public String doXSLT() throws TransformerException, SAXException, IOException {
        // setXSLInput or getXSLCode, and setXMLInput, must have run first; the stylesheet is
        // parsed again on every call.
        Transformer t = new TransformerFactoryImpl().newTransformer(new DOMSource(DOM.toDOM(xsl)));
        for (Enumeration names = params.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            t.setParameter(name, params.get(name));
        }
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(DOM.toDOM(xml)), new StreamResult(w));
        return w.toString();
    }

    /**
     * One-shot form: reads the whole stylesheet from the reader, which closes it, and transforms
     * without parameters.
     */
    public static String doXSLT(String xml, Reader xsl) throws TransformerException, SAXException, IOException {
        XSLTransform x = new XSLTransform();
        x.setXMLInput(xml);
        x.setXSLInput(read(xsl));
        return x.doXSLT();
    }
}
