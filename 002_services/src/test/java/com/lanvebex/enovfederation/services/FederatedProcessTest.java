/*
 * Runs FederatedProcess for named processes and checks the outcome group in four cases: success, a
 * failure branch, a missing input, and process names that must stay inside the proc directory. run
 * builds the process from a request whose action is the process name and whose target is empty. It
 * adds at most one input, calls run and then reads getOutcome, the order every test here relies
 * on.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;

import org.junit.Test;

public class FederatedProcessTest {

    private static FFGroup run(String process, String name, String value) {
        FederatedProcess p = new FederatedProcess(new FFRequest(process, ""));
        // A null name adds no input at all, which gives the missing-input status.
        if (name != null) p.addInput(name, value);
        p.run();
        return p.getOutcome().getGroup();
    }

    @Test
    public void version2ChainsTasksDecisionAndTransform() {
        FFGroup g = run("Costly", "pattern", "B*");
        assertEquals(0, g.getStatusCode());
        assertEquals("result", g.getName());
        assertEquals(1, g.getSize());
        FFObject bolt = (FFObject) g.getObjects().firstElement();
        FFAtt cost = null;
        for (int i = 0; i < bolt.getAtts().size(); i++)
            if (((FFAtt) bolt.getAtts().elementAt(i)).getName().equals("Cost")) cost = (FFAtt) bolt.getAtts().elementAt(i);
        assertEquals("0.10", cost.getValue().getValue());
    }

    @Test
    public void version2FailureBranchesAndMissingInput() {
        FFGroup none = run("Costly", "pattern", "Z*");
        // The nothing-found branch sets its own code 3, while the missing-input case only has to
        // be non-zero.
        assertEquals(3, none.getStatusCode());
        assertEquals("nothing found", none.getStatusMsg());

        FFGroup missing = run("Costly", null, null);
        assertEquals("Input not passed into task list: pattern", missing.getStatusMsg());
        assertNotEquals(0, missing.getStatusCode());
    }

    @Test
    public void version1RunsThroughTheStylesheet() {
        FFGroup done = run("Hello", "who", "me");
        assertEquals(0, done.getStatusCode());
        FFGroup missing = run("Hello", null, null);
        assertEquals(1, missing.getStatusCode());
        assertEquals("Input not passed into task list: who", missing.getStatusMsg());
    }

    @Test
    public void processNamesStayInProc() {
        // A name containing a path step is rejected outright, while an unknown plain name is
        // looked up as proc/<name>.xml and reported as not found.
        assertEquals("Invalid process name: ../pom", run("../pom", null, null).getStatusMsg());
        assertEquals("Process file not found: proc/Nothing.xml", run("Nothing", null, null).getStatusMsg());
    }
}
