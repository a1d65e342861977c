/*
 * Tests SOAP handling end to end. A request whose Body holds a plain call element or an FFRequest
 * is turned into a federation or an application request. Responses are wrapped in envelopes, as a
 * Fault when built from an exception, and are read back. FFDesc is exercised on a WSDL file and on
 * an XSD file opened with different numbers, including adding, deleting and saving entries.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** SoapRequest, SoapResponse and FFDesc. */
public class SoapTest {

    /**
     * ENV and END wrap a Body fragment in an envelope that declares the SOAP 1.1 namespace.
     */
    static final String ENV = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body>";
    static final String END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    static File write(String text, String suffix) throws Exception {
        // The temp file is removed when the JVM exits.
        File f = File.createTempFile("soaptest", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void callElement() throws Exception {
        // The call element and one input are prefixed in another namespace while Schema has no
        // prefix; both must be read by local name.
        String xml = ENV + "<m:PartInfo xmlns:m=\"urn:ff\"><m:partId>P1</m:partId><Schema>Part</Schema></m:PartInfo>" + END;
        SoapRequest soap = new SoapRequest(new StringReader(xml));
        FFRequest fed = soap.toFederation();
        assertEquals("PartInfo", fed.getAction());
        // A call element gives its local name as the action and an empty target.
        assertEquals("", fed.getTarget());
        assertEquals("P1", fed.getInputParamValue("partId"));
        assertEquals("Part", fed.getInputParamValue("Schema"));
        // toFederation puts inputs only into params, and toApplication below puts them only into
        // attributes.
        assertEquals(0, fed.getInputAtts().size());
        FFRequest app = soap.toApplication();
        assertEquals("PartInfo", app.getAction());
        assertEquals("P1", app.getInputAtt("partId").getValue().getValue());
        assertEquals("Part", app.getInputAtt("Schema").getValue().getValue());
        assertEquals(0, app.getInputParams().size());
        // The request serializes with the call element inside the envelope, not at position 0.
        assertTrue(soap.toXML().indexOf("PartInfo") > 0);
    }

    @Test
    public void ffRequestElement() throws Exception {
        String xml = ENV + "<FFRequest ACTION=\"Query\" TARGET=\"Part\"><INPUT><FFAtt NAME=\"Id\"><FFValue>P2</FFValue>"
                + "</FFAtt><FFParam NAME=\"Schema\">Part</FFParam></INPUT></FFRequest>" + END;
        // Reads from a byte stream to cover the InputStream constructor.
        SoapRequest soap = new SoapRequest(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        // With an FFRequest in the Body, both conversions return the same parsed request, so the
        // same checks hold for each.
        for (int i = 0; i < 2; i++) {
            FFRequest r = i == 0 ? soap.toFederation() : soap.toApplication();
            assertEquals("Query", r.getAction());
            assertEquals("Part", r.getTarget());
            assertEquals("P2", r.getInputAtt("Id").getValue().getValue());
            assertEquals("Part", r.getInputParamValue("Schema"));
        }
    }

    @Test
    public void responses() throws Exception {
        FFResponse r = new FFResponse();
        FFGroup g = r.setGroup(new FFGroup(FFGroup.Type_Object, "parts"));
        g.addObject(new FFObject("Part"));
        SoapResponse soap = SoapResponse.newInstance(r);
        String rich = soap.toRichXML();
        // toRichXML begins with the declaration, while toXML is the envelope without it.
        assertTrue(rich.startsWith("<?xml"));
        assertTrue(soap.toXML().indexOf("Envelope") > 0 && !soap.toXML().startsWith("<?xml"));
        // The plain FFResponse reader takes the whole envelope and finds the group inside it.
        FFGroup back = new FFResponse(new StringReader(rich)).getGroup();
        assertEquals("parts", back.getName());
        assertEquals(1, back.getSize());

        SoapResponse fault = new SoapResponse(new Exception("boom"));
        String xml = fault.toXML();
        // Built from an exception, the Body holds a Fault with the Server faultcode and the
        // message as faultstring.
        assertTrue(xml.indexOf("<faultcode>SOAP-ENV:Server</faultcode>") > 0);
        assertTrue(xml.indexOf("<faultstring>boom</faultstring>") > 0);
        assertEquals("boom", fault.getGroup().getStatusMsg());
        // The FFOutcome in the fault detail carries the status group, which reads back with code
        // 1.
        assertEquals(1, new FFResponse(new StringReader(fault.toRichXML())).getGroup().getStatusCode());
    }

    @Test
    public void serviceWSDL() throws Exception {
        // Two operations, A and B, each with its own input message, appear in both portType and
        // binding.
        String wsdl = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"urn:ff\" targetNamespace=\"urn:ff\">"
                + "<message name=\"AIn\"/><message name=\"BIn\"/>"
                + "<portType name=\"FF\"><operation name=\"A\"><input message=\"tns:AIn\"/></operation>"
                + "<operation name=\"B\"><input message=\"tns:BIn\"/></operation></portType>"
                + "<binding name=\"FFSoap\" type=\"tns:FF\"><operation name=\"A\"/><operation name=\"B\"/></binding>"
                + "</definitions>";
        FFDesc desc = new FFDesc(write(wsdl, ".wsdl"), 0);
        Vector procs = desc.getProcesses();
        assertEquals(2, procs.size());
        // The first process is A, the first operation declared.
        assertEquals("A", procs.elementAt(0));
        String a = desc.getProcessWSDL("A");
        assertTrue(a.indexOf("\"AIn\"") > 0 && a.indexOf("\"A\"") > 0);
        // The single-process WSDL drops B's operation and message, while the full description
        // keeps them.
        assertFalse(a.indexOf("\"BIn\"") > 0 || a.indexOf("\"B\"") > 0);
        assertTrue(desc.toXML().indexOf("\"BIn\"") > 0);
    }

    @Test
    public void pools() throws Exception {
        String xsd = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"Id\" type=\"xsd:string\"/></xsd:schema>";
        File f = write(xsd, ".xsd");
        FFDesc atts = new FFDesc(f, 4);
        // Id is already in the file, so adding it fails; Cost is new.
        assertFalse(atts.addAttPool(new FFAtt("Id")));
        assertTrue(atts.addAttPool(new FFAtt("Cost", null, "NUM")));
        assertTrue(atts.deleteAtt(new FFAtt("Id")));
        assertFalse(atts.deleteAtt(new FFAtt("Id")));
        // Saving and reopening shows the changes persisted, with the NUM type written as
        // xsd:decimal.
        atts.save(f);
        String text = new FFDesc(f, 4).toXML();
        assertTrue(text.indexOf("<xsd:element name=\"Cost\" type=\"xsd:decimal\"/>") > 0);
        assertFalse(text.indexOf("\"Id\"") > 0);

        FFDesc objs = new FFDesc(f, 3);
        FFObject part = new FFObject("Part");
        part.addAtt(new FFAtt("Cost"));
        // Reopened with 3, the file takes objects: Part is written as an element whose sequence
        // references Cost, and adding or deleting the same object a second time fails.
        assertTrue(objs.addObject(part));
        assertFalse(objs.addObject(part));
        assertTrue(objs.toXML().indexOf("<xsd:element name=\"Part\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element ref=\"Cost\"/></xsd:sequence></xsd:complexType></xsd:element>") > 0);
        assertTrue(objs.deleteObject(part));
        assertFalse(objs.deleteObject(part));
    }
}
