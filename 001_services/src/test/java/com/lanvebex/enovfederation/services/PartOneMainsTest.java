/*
 * Runs command-line main methods of service classes by reflection with standard output captured,
 * and checks the printed text; other tests call CallWebService, AdapterManager, SchemaMapper and
 * FederatedTask directly. The static helper main first checks where the class was loaded from,
 * then swaps System.out for a buffer, invokes the static main(String[]) and restores System.out in
 * a finally block, so a failing main cannot leave output redirected. The web-service test answers
 * from a JDK HttpServer on a free port with one fixed SOAP reply. The adapter test writes a
 * temporary request file and then rewrites it for a second run.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The first part's own copies, run through their mains. */
public class PartOneMainsTest {

    static String main(Class c, String[] args) throws Exception {
        // Fails unless the class came from a code source whose path contains 001_services, so the
        // run cannot pass on a same-named class found elsewhere on the classpath.
        assertTrue(c.getProtectionDomain().getCodeSource().getLocation().getPath().contains("001_services"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so everything main prints is in buf by the time it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            // The receiver is null because main is static; args is wrapped in an Object array so
            // it arrives as the single String[] argument instead of being spread as separate
            // arguments.
            c.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void schemaMapperPrintsLocalRequestsAndSql() throws Exception {
        String out = main(SchemaMapper.class, new String[0]);
        assertTrue(out, out.contains("TARGET=\"Item\"") && out.contains("SELECT Price, MatNo FROM Material WHERE MatNo = ?"));
    }

    @Test
    public void adapterManagerCommitsOrRollsBack() throws Exception {
        File f = File.createTempFile("request", ".xml");
        FileWriter w = new FileWriter(f);
        w.write("<FFRequest ACTION=\"Query\" TARGET=\"Item\" APP=\"PDM\" OUTPUT=\"items\"/>");
        w.close();
        String out = main(AdapterManager.class, new String[] {f.getPath(), f.getPath()});
        assertTrue(out, out.contains("Commit") && out.contains("Washer") && out.contains("2.\n"));

        // Rewrites the same temp file with a CRM Contact request; this run must take the rollback
        // path and mention ejb/CRM.
        w = new FileWriter(f);
        w.write("<FFRequest ACTION=\"Query\" TARGET=\"Contact\" APP=\"CRM\"/>");
        w.close();
        out = main(AdapterManager.class, new String[] {f.getPath()});
        assertTrue(out, out.contains("Rollback") && out.contains("ejb/CRM"));
        f.delete();
    }

    @Test
    public void collaborationServletMainRunsToItsEnd() throws Exception {
        assertTrue(main(CollaborationServlet.class, new String[0]).contains("calling destroy()"));
    }

    @Test
    public void callWebServiceWithoutReturnValue() throws Exception {
        assertTrue(CallWebService.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("001_services"));
        // A SOAP RPC service whose method returns nothing (void).
        final byte[] answer = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<ns1:pingResponse xmlns:ns1=\"urn:x\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8");
        // Port 0 lets the system choose a free port, read back through getAddress() when the URL
        // is built; backlog 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // The request body is drained but ignored; every request gets the same envelope.
            x.getRequestBody().readAllBytes();
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The exact byte length is given, so the reply carries a fixed Content-Length.
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        try {
            // An empty encoding style and an empty parameter table; a response element with no
            // return value must still give an object group with status 0.
            FFGroup g = CallWebService.invoke("http://localhost:" + server.getAddress().getPort() + "/", "urn:x", "ping", "",
                new Hashtable(), "grp").getGroup();
            assertEquals(FFGroup.Type_Object, g.getType());
            assertEquals(0, g.getStatusCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anEmptyCorrelatedValueIsNoFailure() throws Exception {
        FFRequest probe = new FFRequest("Query", "Probe");
        probe.setApp("QA");
        FFRequest material = new FFRequest("Query", "Material");
        material.setApp("ERP");
        // No value and no type, only the EQ operator; the Correlated meta ties this key to the Id
        // of the Probe request listed before it.
        FFAtt key = new FFAtt("MatNo", null, null, "EQ");
        key.setMeta("Correlated", "Probe.Id");
        material.setCondition(new FFCond("ALL"));
        material.getCondition().addAtt(key);
        Vector requests = new Vector();
        requests.addElement(probe);
        requests.addElement(material);
        Vector responses = new AdapterManager().process(requests);
        assertEquals(2, responses.size());
        // The Material response is still present, as the second of the two, and holds no objects.
        assertEquals(0, ((FFResponse) responses.elementAt(1)).getGroup().getSize());
    }

    @Test
    public void aMapThatFailsToLoadIsLoadedAgain() throws Exception {
        // A map path that does not exist must throw FileNotFoundException, and the FederatedTask
        // run that follows must still find one object.
        try {
            new SchemaMapper("/nowhere/schema.xml");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        FFRequest req = new FFRequest(new File("test/ffrequest.xml"));
        assertEquals(1, new FederatedTask().execute(req).getGroup().getSize());
    }
}
