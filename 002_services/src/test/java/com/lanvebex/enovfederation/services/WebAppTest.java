/*
 * Deploys src/main/webapp under /federation in an embedded Jetty on a free port and drives its
 * servlets over HTTP. The tests cover SOAP posts to /services, path-mapped requests to /transform,
 * HTML views under /view, and WSDL and schema documents under /wsdl and /schema. start sets the
 * ff.debug property before the server starts, and stop clears it after the server stops. call
 * records the response code in the instance field status and returns the body from either stream,
 * so a test can assert on status after an error. Two tests build raw requests: a multipart upload
 * with standard output captured, and a form body written in two pieces over a plain socket.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The four servlets through the real web.xml, in an embedded Jetty with the stand-ins. */
public class WebAppTest {

    static Server server;
    static String root;
    /**
     * Set by every call; tests read it right after the call they are checking.
     */
    int status;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts and cleared only after it stops, so it holds for the whole
        // run.
        System.setProperty("ff.debug", "true");
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/federation");
        // Classes are looked up in the parent loader first, so the web application resolves them
        // from the test classpath.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // Built from the connector's actual port, which exists only after start.
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/federation";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("ff.debug");
    }

    /**
     * type is sent only together with a body; action, when given, goes into the SOAPAction header
     * exactly as passed, quoted or not.
     */
    String call(String method, String path, String type, String action, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        c.setRequestMethod(method);
        if (action != null) c.setRequestProperty("SOAPAction", action);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        status = c.getResponseCode();
        // Codes of 400 and above have their body on the error stream; getInputStream would throw
        // for them.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The null check covers a response without an error stream; the loop copies 4096-byte
        // chunks until read returns -1.
        for (int n; in != null && (n = in.read(b)) >= 0;) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }

    static String envelope(String body) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static final String QUERY = "<FFRequest ACTION=\"Query\" TARGET=\"Part\" OUTPUT=\"parts\"><FFCond CONNECTOR=\"ALL\">"
        + "<FFAtt NAME=\"Name\" OPERATOR=\"LK\"><FFValue>B*</FFValue></FFAtt></FFCond></FFRequest>";

    @Test
    public void federationServletAnswersSoap() throws Exception {
        // The SOAPAction header is sent quoted here and unquoted below, and one request sends
        // none; all of them must be handled.
        String out = call("POST", "/services", "text/xml", "\"doTask\"", envelope(QUERY));
        assertTrue(out, out.contains("Envelope") && out.contains("Bolt") && out.contains("0.10"));
        out = call("POST", "/services", "text/xml", "doSchema", envelope("<doSchema><Schema>Part</Schema></doSchema>"));
        // The Part schema includes Cost and leaves out Supplier.
        assertTrue(out, out.contains("NAME=\"Cost\"") && !out.contains("Supplier"));
        // The service description must refer to PartInfo.wsdl and point at this application's
        // /services path.
        out = call("POST", "/services", "text/xml", "doService", envelope("<doService><Service>PartInfo</Service></doService>"));
        assertTrue(out, out.contains("PartInfo.wsdl") && out.contains("/federation/services"));
        out = call("POST", "/services", "text/xml", "PartInfo", envelope("<PartInfo><partId>P2</partId></PartInfo>"));
        assertTrue(out, out.contains("Nut") && out.contains("0.05"));
        out = call("POST", "/services", "text/xml", null, envelope(QUERY));
        assertTrue(out, out.contains("Bolt"));
    }

    @Test
    public void federationServletTakesAFileAsInputGroup() throws Exception {
        // Two parts separated by the boundary xyz named in the Content-Type header: first the SOAP
        // envelope, then a text file sent as an upload named notes.txt.
        String head = "--xyz\r\nContent-Type: text/xml\r\n\r\n" + envelope(QUERY) + "\r\n--xyz\r\n"
            + "Content-Disposition: form-data; name=\"upload\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\n";
        // the two-byte characters start at odd bytes, so the 1024-byte reads cut through one
        String text = (head.length() % 2 == 0 ? "hello file " : "hello file  ") + "\u00e9".repeat(1000);
        String b = head + text + "\r\n--xyz--\r\n";
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures what the servlet prints, where the uploaded file shows up as part of the input
        // group.
        System.setOut(new PrintStream(log, true));
        String reply;
        try {
            reply = call("POST", "/services", "multipart/related; boundary=xyz", "doTask", b);
        } finally {
            System.setOut(out);
        }
        assertTrue(reply, reply.contains("Bolt"));
        // The file must appear under its name with all of its UTF-8 bytes Base64-encoded, so a
        // character broken between reads would show up as a mismatch.
        assertTrue(log.toString().contains("NAME=\"notes.txt\"") && log.toString().contains(Base64.getEncoder().encodeToString(text.getBytes("UTF-8"))));
    }

    @Test
    public void transformationServletMapsPaths() throws Exception {
        // A query parameter becomes a condition: Name=B* keeps Bolt and drops Nut.
        String out = call("GET", "/transform/Query/Part?Name=B*", null, null, null);
        assertTrue(out, out.startsWith("<?xml") && out.contains("Bolt") && !out.contains("Nut"));
        // A path ending in an .html name returns an HTML rendering instead of XML.
        out = call("GET", "/transform/Query/Part/Name/list.html", null, null, null);
        assertTrue(out, out.contains("<table") && out.contains("Washer"));
        out = call("GET", "/transform/Query/Part/one.html?Name=Nut", null, null, null);
        assertTrue(out, out.contains("Nut") && out.contains("0.05"));
        out = call("GET", "/transform/Describe/Schema/Supplier", null, null, null);
        assertTrue(out, out.startsWith("<?xml") && out.contains("TYPE=\"Supplier\"") && !out.contains("Cost"));
        out = call("GET", "/transform/Describe/Service/PartInfo", null, null, null);
        // The description's location is this server's own /transform address, built from root.
        assertTrue(out, out.contains("location=\"" + root + "/transform\""));
        out = call("POST", "/transform/Hello", "application/x-www-form-urlencoded", null, "who=me");
        assertTrue(out, out.contains("STATUS=\"0\""));
        // A parameter without a value produces a message naming IllegalArgumentException but no
        // stack frames from com. packages.
        out = call("GET", "/transform/Query/Part?Name", null, null, null);
        assertTrue(out, out.contains("IllegalArgumentException") && !out.contains("at com."));
        // a form body that arrives in two pieces
        Socket s = new Socket("localhost", new URL(root).getPort());
        OutputStream o = s.getOutputStream();
        o.write(("POST /federation/transform/Costly HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: 10\r\n\r\npatte").getBytes("UTF-8"));
        o.flush();
        Thread.sleep(500);
        o.write("rn=B*".getBytes("UTF-8"));
        // The \A delimiter reads the whole stream as one token; under HTTP/1.0 the server closes
        // the connection after replying, which ends the stream.
        out = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        s.close();
        assertTrue(out, out.contains("NAME=\"result\""));
    }

    @Test
    public void collaborationServletRendersViews() throws Exception {
        String out = call("GET", "/view", null, null, null);
        // The index links each type, Supplier among them.
        assertTrue(out, out.contains("/federation/view/Supplier/"));
        out = call("GET", "/view/Part/", null, null, null);
        assertTrue(out, out.contains("<form") && out.contains("Cost"));
        out = call("GET", "/view/Part?Name=N*", null, null, null);
        assertTrue(out, out.contains("Nut") && !out.contains("Bolt"));
        // %23 decodes to #, so the path segment reads Part#P1; the reply must show Bolt and 0.10.
        out = call("GET", "/view/Part%23P1", null, null, null);
        assertTrue(out, out.contains("Bolt") && out.contains("0.10"));
        // Encoded ../../pom steps must not produce a 200.
        call("GET", "/view/..%2F..%2Fpom%23x", null, null, null);
        assertNotEquals(200, status);
        // %26 and %3D stay inside one Name value, Nut&Id=P2, so nothing matches and the count
        // shows 0.
        out = call("GET", "/view/Part?Name=Nut%26Id%3DP2", null, null, null);
        assertTrue(out, out.contains("objects (0)"));
        // Views accept no POST: the answer is 405.
        call("POST", "/view/Part", "text/plain", null, "x");
        assertEquals(405, status);
    }

    @Test
    public void descriptorServletServesWsdlAndSchemas() throws Exception {
        assertTrue(call("GET", "/wsdl", null, null, null).contains("doSchema"));
        String op = call("GET", "/wsdl/doTask", null, null, null);
        assertTrue(op, op.contains("doTask") && !op.contains("doSchema"));
        // The .wsdl suffix is optional, and both forms must return identical text; the .xsd suffix
        // below works the same way.
        assertEquals(op, call("GET", "/wsdl/doTask.wsdl", null, null, null));
        assertTrue(call("GET", "/schema", null, null, null).contains("FFRequest"));
        String att = call("GET", "/schema/RichAtt", null, null, null);
        assertEquals(att, call("GET", "/schema/RichAtt.xsd", null, null, null));
        call("GET", "/schema/Nothing", null, null, null);
        assertEquals(404, status);
        // A POST to /wsdl is answered with 401.
        call("POST", "/wsdl", "text/xml", null, "<x/>");
        assertEquals(401, status);
    }
}
