/*
 * Converts between FFGroup objects and replica XML: outbound wraps the group's toXML in a Replica,
 * inbound parses the text as an FFResponse and keeps only its group.
 */
package com.lanvebex.enovfederationserver.util;

import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.pprgenericws.ReplicaHolder;
import com.lanvebex.pprgenericws.pprreplica.Replica;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.SAXException;

/** Groups to replicas (the group's XML) and back. */
public class ReplicaUtils {

    public static void FFGroup2Replica(FFGroup group, ReplicaHolder holder) {
        holder.value = new Replica(group.toXML());
    }

    public static FFGroup convertReplica2FFGroup(String xml) throws SAXException, IOException {
        // Parse failures propagate as SAXException or IOException.
        return new FFResponse(new StringReader(xml)).getGroup();
    }

    public static String convertFFGroup2Replica(FFGroup group) {
        ReplicaHolder holder = new ReplicaHolder();
        FFGroup2Replica(group, holder);
        // The returned string has an XML declaration in front of the group's XML.
        return holder.getValue().getXml(true);
    }
}
