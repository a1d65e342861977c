/*
 * Calls FederatedTask and AdapterManager directly, on requests read from test/ffrequest.xml or
 * built in code. The tests check group sizes, key-only output, status messages, and that a task
 * still runs after a map failed to load. SchemaMapper constructors are called for their effect on
 * later tasks. The test that loads maps/nowhere.xml therefore loads maps/schema.xml again in a
 * finally block.
 */
package com.lanvebex.enovfederation.services;

import static org.junit.Assert.*;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFParam;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class FederatedTaskTest {

    @Test
    public void countKeepsOnlyKeys() throws Exception {
        FFRequest req = new FFRequest(new File("test/ffrequest.xml"));
        // With Count set to TRUE the result keeps its one object but trims it to its key
        // attribute.
        req.addInputParam(new FFParam("Count", "TRUE"));
        FFGroup g = new FederatedTask().execute(req).getGroup();
        assertEquals(1, g.getSize());
        FFObject bolt = (FFObject) g.getObjects().firstElement();
        assertEquals(1, bolt.getAtts().size());
        assertTrue(((FFAtt) bolt.getAtts().firstElement()).isKey());
    }

    @Test
    public void anApplicationWithoutAdapterGivesAStatus() throws Exception {
        // With this other map loaded, a Contact query must end in a non-zero status whose message
        // names ejb/CRM.
        new SchemaMapper("maps/nowhere.xml");
        try {
            FFGroup g = new FederatedTask().execute(new FFRequest("Query", "Contact")).getGroup();
            assertNotEquals(0, g.getStatusCode());
            assertTrue(g.getStatusMsg(), g.getStatusMsg().contains("ejb/CRM"));
        } finally {
            // Runs even if an assertion fails, so tests that run after this one start again from
            // maps/schema.xml.
            new SchemaMapper("maps/schema.xml");
        }
    }

    @Test
    public void anEmptyCorrelatedValueIsNoFailure() throws Exception {
        FFRequest probe = new FFRequest("Query", "Probe");
        probe.setApp("QA");
        FFRequest material = new FFRequest("Query", "Material");
        material.setApp("ERP");
        // No value and no type, only EQ; the Correlated meta points at the Id of the preceding
        // Probe request.
        FFAtt key = new FFAtt("MatNo", null, null, "EQ");
        key.setMeta("Correlated", "Probe.Id");
        material.setCondition(new FFCond("ALL"));
        material.getCondition().addAtt(key);
        Vector requests = new Vector();
        requests.addElement(probe);
        requests.addElement(material);
        Vector responses = new AdapterManager().process(requests);
        assertEquals(2, responses.size());
        assertEquals(0, ((FFResponse) responses.elementAt(1)).getGroup().getSize());
    }

    @Test
    public void aMapThatFailsToLoadIsLoadedAgain() throws Exception {
        try {
            // This path does not exist, so construction must throw; the task run afterwards must
            // still return its one object.
            new SchemaMapper("/nowhere/schema.xml");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        FFRequest req = new FFRequest(new File("test/ffrequest.xml"));
        assertEquals(1, new FederatedTask().execute(req).getGroup().getSize());
    }
}
