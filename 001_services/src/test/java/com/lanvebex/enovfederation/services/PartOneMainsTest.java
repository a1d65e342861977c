package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/** The first part's own copies, run through their mains. */
public class PartOneMainsTest {

    static String main(Class c, String[] args) throws Exception {
        assertTrue(c.getProtectionDomain().getCodeSource().getLocation().getPath().contains("001_services"));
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
}
