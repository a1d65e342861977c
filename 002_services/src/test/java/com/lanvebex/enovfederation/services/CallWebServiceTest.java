/*
 * Deploys Adder as a Java RPC service in Apache SOAP's RPCRouterServlet inside an embedded Jetty,
 * then calls CallWebService.invoke against it and checks the FFResponse groups it returns. start
 * runs once before all tests. It puts Jetty on a free port with the router at /rpcrouter,
 * registers a deployment descriptor through the servlet context's service manager, and builds url
 * from the connector's real port. A successful call yields an object group whose first object and
 * attribute carry fixed names and the returned value. A failure yields a status group with code 1
 * and a message the tests match exactly.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFResponse;

import java.io.File;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.http.RPCRouterServlet;
import org.apache.soap.server.http.ServerHTTPUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CallWebService against Apache SOAP's RPC router in an embedded Jetty, serving Adder. */
public class CallWebServiceTest {

    /**
     * Used both as the deployment ID and as the target URI of every call.
     */
    static final String NS = "urn:test-adder";
    static Server server;
    static String url;

    /** The deployed service: sums its String parameters. */
    public static class Adder {
        /**
         * Both strings are parsed, so a non-numeric argument throws NumberFormatException; "2" and
         * "3" give "5".
         */
        public String add(String a, String b) {
            return "" + (Integer.parseInt(a) + Integer.parseInt(b));
        }

        public String fail(String a) {
            throw new IllegalStateException("fails on purpose");
        }

        /**
         * No return value, for the void-reply case.
         */
        public void ping(String a) {
        }

        /**
         * Returns null, expected to give the same result as ping.
         */
        public String none(String a) {
            return null;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The router keeps its registry (DeployedServices.ds) under the context's resource base.
        File base = new File("target/soap-router");
        base.mkdirs();
        // Port 0: the real port is known only after start and is read back from the first
        // connector.
        server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setResourceBase(base.getAbsolutePath());
        ctx.addServlet(RPCRouterServlet.class, "/rpcrouter");
        server.setHandler(ctx);
        server.start();

        DeploymentDescriptor dd = new DeploymentDescriptor();
        dd.setID(NS);
        dd.setProviderType(DeploymentDescriptor.PROVIDER_JAVA);
        dd.setProviderClass(Adder.class.getName());
        // Application scope keeps one Adder instance for all calls.
        dd.setScope(DeploymentDescriptor.SCOPE_APPLICATION);
        // Only these four methods are exposed, so the call to nosuch in serviceFault is answered
        // with a fault.
        dd.setMethods(new String[] {"add", "fail", "ping", "none"});
        ServerHTTPUtils.getServiceManagerFromContext(ctx.getServletContext()).deploy(dd);
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rpcrouter";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Each row is a parameter name followed by its values. */
    static Hashtable params(String[][] rows) {
        Hashtable h = new Hashtable();
        for (int r = 0; r < rows.length; r++) {
            Vector v = new Vector();
            for (int i = 1; i < rows[r].length; i++) v.addElement(rows[r][i]);
            h.put(rows[r][0], v);
        }
        return h;
    }

    /**
     * Reads the first attribute of the first object after asserting their fixed names, and returns
     * the text of its first value; it throws NullPointerException if that attribute has no value.
     */
    static String value(FFGroup g) {
        FFObject o = (FFObject) g.getObjects().elementAt(0);
        assertEquals("SomeObjectName", o.getType());
        FFAtt a = (FFAtt) o.getAtts().elementAt(0);
        assertEquals("SomeAttributeName", a.getName());
        return a.getValue().getValue();
    }

    /**
     * The failure shape: a status group that keeps the requested group name, code 1 and the exact
     * message.
     */
    static void assertStatus(FFResponse r, String msg) {
        FFGroup g = r.getGroup();
        assertEquals(FFGroup.Type_Status, g.getType());
        assertEquals("grp", g.getName());
        assertEquals(1, g.getStatusCode());
        assertEquals(msg, g.getStatusMsg());
    }

    @Test
    public void success() throws Exception {
        FFGroup g = CallWebService.invoke(url, NS, "add", "http://schemas.xmlsoap.org/soap/encoding/",
                params(new String[][] {{"a", "2"}, {"b", "3"}}), "sum").getGroup();
        assertEquals(FFGroup.Type_Object, g.getType());
        assertEquals("sum", g.getName());
        assertEquals(0, g.getStatusCode());
        assertEquals("5", value(g));

        // An empty encoding style falls back to SOAP encoding; each value of an entry is a parameter.
        g = CallWebService.invoke(url, NS, "add", "", params(new String[][] {{"n", "20", "22"}}), "sum").getGroup();
        assertEquals(0, g.getStatusCode());
        // 42 = 20 + 22 shows that both values of the single entry reached add as its two
        // arguments.
        assertEquals("42", value(g));
    }

    @Test
    public void noReturnValue() {
        // A void method or a null return value: success, the attribute without a value.
        for (String m : new String[] {"ping", "none"}) {
            FFGroup g = CallWebService.invoke(url, NS, m, "", params(new String[][] {{"a", "1"}}), "grp").getGroup();
            assertEquals(FFGroup.Type_Object, g.getType());
            assertEquals(0, g.getStatusCode());
            // getValue() is null when the attribute holds no values.
            assertNull(((FFAtt) ((FFObject) g.getObjects().elementAt(0)).getAtts().elementAt(0)).getValue());
        }
    }

    @Test
    public void malformedUrl() {
        // The message echoes the string exactly as it was given.
        assertStatus(CallWebService.invoke("no url", NS, "add", "", new Hashtable(), "grp"), "Invalid URL: no url");
    }

    @Test
    public void serviceFault() {
        // A method that throws and a method that was never deployed both come back as a SOAP fault
        // with the same message.
        assertStatus(CallWebService.invoke(url, NS, "fail", "", params(new String[][] {{"a", "1"}}), "grp"),
                "Fault generated from SOAP service");
        assertStatus(CallWebService.invoke(url, NS, "nosuch", "", new Hashtable(), "grp"),
                "Fault generated from SOAP service");
    }

    @Test
    public void unreachable() throws Exception {
        // Binds and then closes a socket to learn a port that is most likely free, so nothing is
        // listening when invoke connects.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        assertStatus(CallWebService.invoke("http://localhost:" + port + "/rpcrouter", NS, "add", "",
                new Hashtable(), "grp"), "Error Invoking SOAP Service");
    }
}
