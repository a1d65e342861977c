/*
 * Unit tests of the federation request and response model. They cover XML round trips of a request
 * with nested conditions, several values and metadata; response serialization in both forms and
 * from exceptions; in-memory condition matching; and SQL generation with placeholders.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

public class FFRequestTest {

    /**
     * Builds a Part object with Id and Name attributes, the shape every matching case uses.
     */
    private static FFObject part(String id, String name) {
        FFObject o = new FFObject("Part");
        o.addAtt(new FFAtt("Id", id));
        o.addAtt(new FFAtt("Name", name));
        return o;
    }

    @Test
    public void requestRoundTripKeepsMetaValuesAndNesting() {
        FFRequest r = new FFRequest("Query", "Part");
        r.setApp("PDM");
        r.setOutputName("parts");
        r.addOutputAtt(new FFAtt("Name"));
        FFCond c = new FFCond("ALL");
        FFAtt id = new FFAtt("Id", "P1", "STR", "EQ");
        id.addValue(new FFValue("P2"));
        c.addCondition(new FFCond("ANY")).addAtt(id);
        r.setCondition(c);
        r.addInputParam(new FFParam("Count", "TRUE"));
        r.addInputAtt(new FFAtt("who", "me"));

        // Rebuilding from the element and comparing toXML checks that every setting above survives
        // the round trip.
        FFRequest copy = new FFRequest(r.getElement());
        assertEquals(r.toXML(), copy.toXML());
        FFAtt back = (FFAtt) ((FFCond) copy.getCondition().getChildren().firstElement()).getAtts().firstElement();
        // The nested ANY condition's Id carries both P1 and the added P2.
        assertEquals(2, back.values.size());
        assertFalse(copy.isCorrelatedQuery());
        back.setMeta("Correlated", "Item.ItemNo");
        // Correlated metadata on a single nested attribute is enough for the whole copied request
        // to report a correlated query.
        assertTrue(new FFRequest(copy).isCorrelatedQuery());
        assertEquals("TRUE", copy.getInputParamValue("Count"));
        // The two-argument look-up returns its default when the parameter is absent.
        assertEquals("INNER", copy.getInputParamValue("JOIN_TYPE", "INNER"));
        assertEquals("me", copy.getInputAtt("who").getValue().getValue());
    }

    @Test
    public void responseReadsBothItsFormsAndExceptions() throws Exception {
        FFResponse r = new FFResponse();
        FFGroup g = r.setGroup(new FFGroup(FFGroup.Type_Object, "parts"));
        g.addObject(part("P1", "Bolt"));
        g.setMeta("Size", "1");
        String xml = r.toXML();
        assertTrue(xml.startsWith("<FFResponse><FFGroup"));
        assertEquals(xml, new FFResponse(new StringReader(xml)).toXML());
        // toRichXML adds a declaration, and fromRichXML must read that back to the same plain XML.
        assertEquals(xml, FFResponse.fromRichXML(r.toRichXML()).toXML());

        FFGroup err = new FFResponse(new IllegalStateException("broken")).getGroup();
        // A response built from an exception has a non-zero status code and the exception's
        // message.
        assertNotEquals(0, err.getStatusCode());
        assertEquals("broken", err.getStatusMsg());
    }

    @Test
    public void conditionsMatchAllAnyAndPatterns() {
        FFObject bolt = part("P1", "Bolt");
        FFCond all = new FFCond("ALL");
        // In the LK pattern ? stands for one character and * for any run, so "Bolt" matches
        // "B?l*".
        all.addAtt(new FFAtt("Name", "B?l*", "STR", "LK"));
        all.addAtt(new FFAtt("Id", "P1", "STR", "EQ"));
        assertTrue(all.matches(bolt));
        assertFalse(all.matches(part("P1", "Nut")));

        FFCond any = new FFCond("ANY");
        FFAtt ids = new FFAtt("Id", "P7", "STR", "EQ");
        ids.addValue(new FFValue("P1"));
        any.addAtt(new FFAtt("Name", "Nut", "STR", "EQ"));
        any.addAtt(ids);
        // ANY needs only one attribute to match: Bolt fails on Name, but its Id P1 is among the Id
        // values.
        assertTrue(any.matches(bolt));
        assertFalse(any.matches(part("P2", "Washer")));
        // P2 named B.lt matches neither Nut nor P7/P1, so the ANY child fails, and with it the
        // enclosing ALL.
        assertFalse(new FFCond("ALL").addCondition(any).matches(part("P2", "B.lt")));
    }

    @Test
    public void sqlTakesParameters() {
        FFRequest r = new FFRequest("Query", "Item");
        // With no output attributes and no condition, the query selects every column.
        assertEquals("SELECT * FROM Item", r.toSQL());
        r.addOutputAtt(new FFAtt("Title"));
        FFCond c = new FFCond("ALL");
        c.addAtt(new FFAtt("Title", "B*", "STR", "LK"));
        FFAtt id = new FFAtt("ItemNo", "P1", "STR", "EQ");
        id.addValue(new FFValue("P2"));
        c.addCondition(new FFCond("ANY")).addAtt(id);
        r.setCondition(c);
        r.addCondToOutputAtts();
        // addCondToOutputAtts appended ItemNo after the existing Title output. Each value becomes
        // one ? placeholder, and the nested ANY appears as the doubly parenthesized OR.
        assertEquals("SELECT Title, ItemNo FROM Item WHERE Title LIKE ? AND ((ItemNo = ? OR ItemNo = ?))", r.toSQL());
    }
}
