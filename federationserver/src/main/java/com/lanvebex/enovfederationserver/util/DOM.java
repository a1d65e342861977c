/*
 * Wraps JAXP parsing, Xalan XPath look-ups and serialization for the framework. Each parse or
 * newDocument call builds its own namespace-aware builder, so parsed elements carry local names
 * that the tag look-ups can match regardless of prefix. Tag look-ups walk direct children in
 * document order, text joins only direct text and CDATA children, and toString serializes through
 * a fresh Xalan transformer.
 */
package com.lanvebex.enovfederationserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the framework. Tag look-ups see the direct children of an element only.
 */
public class DOM {

    /**
     * The string is read as characters, so an encoding named in its XML declaration does not
     * change how it is decoded.
     */
    public static Document toDOM(String xml) throws SAXException, IOException {
        return parse(new InputSource(new StringReader(xml)));
    }

    public static Document parse(Reader in) throws SAXException, IOException {
        return parse(new InputSource(in));
    }

    public static Document parse(InputStream in) throws SAXException, IOException {
        return parse(new InputSource(in));
    }

    private static Document parse(InputSource in) throws SAXException, IOException {
        return builder().parse(in);
    }

    public static Document newDocument() {
        return builder().newDocument();
    }

    private static DocumentBuilder builder() {
        try {
            // A new factory on every call; namespace awareness is what gives parsed elements the
            // local names that getElementsByTag matches on.
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A configuration failure surfaces as an unchecked exception carrying only the
            // message.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static Vector getElementsByXPath(Element elt, String xpath) throws TransformerException {
        Vector v = new Vector();
        // The XPath is evaluated with elt as the context node, so relative paths start there; the
        // NodeList is copied into a Vector in document order.
        NodeList nl = XPathAPI.selectNodeList(elt, xpath);
        for (int i = 0; i < nl.getLength(); i++) v.addElement(nl.item(i));
        return v;
    }

    public static Element getElementByTag(Element elt, String tag) {
        Vector v = getElementsByTag(elt, tag);
        // Returns the first matching child, or null when none matches.
        return v.isEmpty() ? null : (Element) v.firstElement();
    }

    public static Vector getElementsByTag(Element elt, String tag) {
        Vector v = new Vector();
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matches the qualified tag name or the local name: "Body" finds a SOAP-ENV:Body child
            // through its local name, while "SOAP-ENV:Body" finds it through its tag name.
            // Grandchildren are never visited.
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && (tag.equals(((Element) n).getTagName()) || tag.equals(n.getLocalName())))
                v.addElement(n);
        }
        return v;
    }

    /** The text children of an element, joined. */
    public static String text(Element elt) {
        StringBuffer sb = new StringBuffer();
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text inside child elements is skipped: for <a>x<b>y</b>z</a> the result is "xz"; an
            // element with no text gives "".
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
        }
        return sb.toString();
    }

    /** Serializes a node without XML declaration, indented when asked. */
    public static String toString(Node node, boolean indent) {
        try {
            Transformer t = new TransformerFactoryImpl().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            // Xalan property giving two spaces per nesting level, which only takes effect when
            // indent is yes.
            t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
