/*
 * Tests SchemaMap against the maps/schema.xml resource. It splits a global Part query into
 * per-application local queries with renamed attributes and a correlation, and joins local
 * responses back into Part objects with optional filtering and status propagation. It also
 * describes the mapped classes.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class SchemaMapTest {

    private static SchemaMap map() throws Exception {
        // The resource name is resolved relative to the SchemaMap class's package.
        return new SchemaMap(SchemaMap.class.getResourceAsStream("maps/schema.xml"));
    }

    /**
     * Each row is a flat list of name/value pairs, and j + 1 < length drops a trailing unpaired
     * entry, so {"ItemNo","P1","Title","Bolt"} yields two attributes.
     */
    private static FFResponse local(String type, String[][] objects) {
        FFResponse r = new FFResponse();
        FFGroup g = r.setGroup(new FFGroup(FFGroup.Type_Object, "parts"));
        for (int i = 0; i < objects.length; i++) {
            FFObject o = new FFObject(type);
            for (int j = 0; j + 1 < objects[i].length; j += 2) o.addAtt(new FFAtt(objects[i][j], objects[i][j + 1]));
            g.addObject(o);
        }
        return r;
    }

    @Test
    public void splitsRenamesAndCorrelates() throws Exception {
        SchemaMap map = map();
        assertEquals("ERP", map.getLocalApp("Supplier"));
        assertNull(map.getLocalApp("Part"));
        // A class the map does not know yields no local requests rather than an error.
        assertEquals(0, map.toLocals(new FFRequest("Query", "Nothing")).size());

        FFRequest global = new FFRequest("Query", "Part");
        global.setOutputName("parts");
        global.addOutputAtt(new FFAtt("Cost"));
        FFCond c = new FFCond("ALL");
        c.addAtt(new FFAtt("Name", "B*", "STR", "LK"));
        global.setCondition(c);
        // Adds the Name condition attribute to the outputs, so it must also come out mapped in the
        // local query.
        global.addCondToOutputAtts();
        Vector locals = map.toLocals(global);
        assertEquals(2, locals.size());

        FFRequest pdm = (FFRequest) locals.elementAt(0);
        assertEquals("PDM", pdm.getApp());
        // In the PDM query Name became Title and the key Id became ItemNo, both selected, and the
        // LK condition is kept.
        assertEquals("SELECT Title, ItemNo FROM Item WHERE Title LIKE ?", pdm.toSQL());
        assertFalse(pdm.isCorrelatedQuery());

        FFRequest erp = (FFRequest) locals.elementAt(1);
        // The ERP query selects Price for Cost plus its key MatNo, and filters on that key instead
        // of on the name.
        assertEquals("SELECT Price, MatNo FROM Material WHERE MatNo = ?", erp.toSQL());
        assertTrue(erp.isCorrelatedQuery());
        FFAtt key = (FFAtt) erp.getCondition().getAtts().firstElement();
        // The key condition names the PDM column whose values feed it, through the Correlated
        // metadata.
        assertEquals("Item.ItemNo", key.getMetaValues("Correlated").firstElement());
    }

    @Test
    public void joinsOnTheKeyFiltersAndCarriesStatus() throws Exception {
        SchemaMap map = map();
        Vector responses = new Vector();
        responses.addElement(local("Item", new String[][] {{"ItemNo", "P1", "Title", "Bolt"}, {"ItemNo", "P2", "Title", "Nut"}}));
        responses.addElement(local("Material", new String[][] {{"MatNo", "P1", "Price", "0.10"}}));
        FFGroup joined = map.toComposite(responses, null).getGroup();
        // Both items survive the join although only P1 has a Material row, so an unmatched item is
        // kept without Cost.
        assertEquals(2, joined.getSize());
        FFObject bolt = (FFObject) joined.getObjects().firstElement();
        assertEquals("Part", bolt.getType());
        assertEquals("0.10", bolt.getAtt("Cost").getValue().getValue());
        // The global key attribute is marked as key in the joined objects.
        assertTrue(bolt.getAtt("Id").isKey());
        assertFalse(bolt.getAtt("Name").isKey());

        FFCond filter = new FFCond("ALL");
        filter.addAtt(new FFAtt("Name", "Nut", "STR", "EQ"));
        // The filter applies to the joined Part objects and uses global attribute names.
        assertEquals(1, map.toComposite(responses, filter).getGroup().getSize());

        FFResponse failed = new FFResponse(new Exception("no adapter"));
        responses.addElement(failed);
        // A failed response anywhere in the list carries its message into the result.
        assertEquals("no adapter", map.toComposite(responses, null).getGroup().getStatusMsg());
        // No responses at all yields an error status rather than an empty group.
        assertNotEquals(0, map.toComposite(new Vector(), null).getGroup().getStatusCode());
    }

    @Test
    public void describesClasses() throws Exception {
        SchemaMap map = map();
        // An empty or a null class name both list every mapped class.
        assertEquals(2, map.getObjects("").getSize());
        assertEquals(2, map.getObjects(null).getSize());
        FFObject part = (FFObject) map.getObjects("Part").getObjects().firstElement();
        assertEquals(3, part.getAtts().size());
        // An unknown class gives null, not an empty group.
        assertNull(map.getObjects("Nothing"));
    }
}
