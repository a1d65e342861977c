/*
 * Runs the main methods of the service classes by reflection, with System.out redirected to a
 * buffer, and checks what they print. The helper restores the original stream in a finally block
 * and returns the captured text once main has returned. Each test passes arguments as a command
 * line would. AdapterManager gets a temp request file. FederatedProcess gets a process name
 * followed by name=value inputs, or -Describe. The servlet classes get no arguments.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/** The command-line jobs, run as their users run them. */
public class MainsTest {

    /**
     * An exception thrown inside main reaches the caller wrapped in InvocationTargetException and
     * fails the test, after System.out has been restored.
     */
    static String main(Class c, String[] args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            c.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void federatedTaskJoinsBothApplications() throws Exception {
        String out = main(FederatedTask.class, new String[0]);
        // Only the text from the last ========== marker onward is checked, so Nut printed earlier
        // does not count against the assertion.
        String objects = out.substring(out.lastIndexOf("=========="));
        assertTrue(objects, objects.contains("Bolt") && objects.contains("0.10"));
        assertFalse(objects, objects.contains("Nut"));
    }

    @Test
    public void schemaMapperPrintsLocalRequestsAndSql() throws Exception {
        String out = main(SchemaMapper.class, new String[0]);
        assertTrue(out, out.contains("TARGET=\"Item\""));
        assertTrue(out, out.contains("SELECT Price, MatNo FROM Material WHERE MatNo = ?"));
    }

    @Test
    public void adapterManagerCommitsOrRollsBack() throws Exception {
        File f = File.createTempFile("request", ".xml");
        FileWriter w = new FileWriter(f);
        w.write("<FFRequest ACTION=\"Query\" TARGET=\"Supplier\" APP=\"ERP\" OUTPUT=\"suppliers\"/>");
        w.close();
        String out = main(AdapterManager.class, new String[] {f.getPath()});
        // Smith Metals must appear, with the size printed after a tab as 2.
        assertTrue(out, out.contains("Commit") && out.contains("Smith Metals") && out.contains("Size:\t2"));

        // Rewrites the same file with a CRM Contact request, which must take the rollback path and
        // mention ejb/CRM.
        w = new FileWriter(f);
        w.write("<FFRequest ACTION=\"Query\" TARGET=\"Contact\" APP=\"CRM\"/>");
        w.close();
        out = main(AdapterManager.class, new String[] {f.getPath()});
        assertTrue(out, out.contains("Rollback") && out.contains("ejb/CRM"));
        f.delete();
    }

    @Test
    public void federatedProcessRunsAndDescribes() throws Exception {
        // Inputs follow the process name as name=value arguments.
        String out = main(FederatedProcess.class, new String[] {"Costly", "pattern=B*"});
        assertTrue(out, out.contains("NAME=\"result\""));
        // -Describe asks for a description of the process instead of a run; a WSDL definitions
        // element listing pattern is expected.
        String wsdl = main(FederatedProcess.class, new String[] {"-Describe", "Costly"});
        assertTrue(wsdl, wsdl.contains("definitions") && wsdl.contains("name=\"pattern\""));
    }

    @Test
    public void servletMainsRunToTheirEnd() throws Exception {
        Class[] mains = {FederationServlet.class, TransformationServlet.class, CollaborationServlet.class,
            DescriptorServlet.class, FederatedRequest.class, TransformRequest.class};
        // Every listed main must complete without throwing and print text containing "$Id: ".
        for (int i = 0; i < mains.length; i++)
            assertTrue(main(mains[i], new String[0]).contains("$Id: "));
    }
}
