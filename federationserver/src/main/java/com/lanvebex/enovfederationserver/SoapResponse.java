package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A response as a SOAP 1.1 envelope: the Body holds the FFOutcome element, or a Fault (whose
 * detail holds the status group) when built from an exception.
 */
public class SoapResponse extends FFResponse {

    /**
     * Non-null only when built from an exception. It selects the Fault form in toElement.
     */
    String fault;

    private SoapResponse() {
    }

    public SoapResponse(Exception e) {
        super(e);
        // Exceptions without a message fall back to toString, e.g. "java.lang.Exception".
        fault = e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** A SOAP response holding the same group. */
    public static SoapResponse newInstance(FFResponse response) {
        // fault stays null, so the Body holds FFOutcome directly.
        SoapResponse s = new SoapResponse();
        s.group = response.getGroup();
        return s;
    }

    public String toRichXML() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + toXML();
    }

    Element toElement(Document doc) {
        Element body = SoapRequest.envelope(doc);
        Element outcome = doc.createElement("FFOutcome");
        // With no group, FFOutcome is left empty.
        if (group != null) outcome.appendChild(group.toElement(doc));
        if (fault == null) {
            body.appendChild(outcome);
        } else {
            Element f = (Element) body.appendChild(doc.createElementNS(SoapRequest.SOAP_NS, "SOAP-ENV:Fault"));
            f.appendChild(textElement(doc, "faultcode", "SOAP-ENV:Server"));
            f.appendChild(textElement(doc, "faultstring", fault));
            // In the fault form the outcome goes under detail, so the status group can still be
            // read back.
            f.appendChild(doc.createElement("detail")).appendChild(outcome);
        }
        return (Element) body.getParentNode();
    }
}
