package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A SOAP 1.1 request. The first element of the Body is either an FFRequest element or a call
 * element: its local name is the action, each child element an input (local name, text).
 */
public class SoapRequest extends FFBase {

    /**
     * Namespace URI of SOAP 1.1 envelopes. The envelope and Body built here, and the Fault in
     * SoapResponse, are created in it.
     */
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The first element of the Body. */
    Element call;

    public SoapRequest(InputStream in) throws SAXException, IOException {
        read(DOM.parse(in));
    }

    public SoapRequest(Reader in) throws SAXException, IOException {
        read(DOM.parse(in));
    }

    /**
     * After this returns, call is never null. A missing Body and a Body with no element child both
     * throw.
     */
    private void read(Document doc) throws SAXException {
        // Finds Body only as a direct child of the document element. It matches "Body" by local
        // name, so any prefix is accepted.
        Element body = DOM.getElementByTag(doc.getDocumentElement(), "Body");
        if (body != null) call = firstElement(body);
        if (call == null) throw new SAXException("SOAP Body holds no request");
    }

    /**
     * Skips the whitespace text and comments before the first element. Returns null when there is
     * no element child.
     */
    static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        return null;
    }

    private boolean isFFRequest() {
        return "FFRequest".equals(name(call));
    }

    /**
     * Elements created by createElement have no local name, so this falls back to the tag name,
     * prefix included.
     */
    private static String name(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    /** The request with the call's inputs as parameters. */
    public FFRequest toFederation() {
        // An FFRequest element is handed over whole, so its INPUT keeps attributes and parameters
        // apart.
        if (isFFRequest()) return new FFRequest(call);
        // A plain call has an empty target. Its element children become inputs, each with only its
        // direct text.
        FFRequest r = new FFRequest(name(call), "");
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                r.addInputParam(new FFParam(name((Element) n), DOM.text((Element) n)));
        return r;
    }

    /** The request with the call's inputs as input attributes. */
    public FFRequest toApplication() {
        if (isFFRequest()) return new FFRequest(call);
        FFRequest r = new FFRequest(name(call), "");
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                r.addInputAtt(new FFAtt(name((Element) n), DOM.text((Element) n)));
        return r;
    }

    Element toElement(Document doc) {
        Element body = envelope(doc);
        // The call belongs to the parsed document, so it is deep-copied into doc first. Appending
        // it uncopied would fail with a wrong-document error.
        body.appendChild(doc.importNode(call, true));
        // Gives the Envelope, the parent of the Body.
        return (Element) body.getParentNode();
    }

    /** A new SOAP envelope; gives its Body. */
    static Element envelope(Document doc) {
        Element env = doc.createElementNS(SOAP_NS, "SOAP-ENV:Envelope");
        // Declares the SOAP-ENV prefix as an attribute, so the serialized envelope binds it.
        env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:SOAP-ENV", SOAP_NS);
        return (Element) env.appendChild(doc.createElementNS(SOAP_NS, "SOAP-ENV:Body"));
    }
}
