package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFBase;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.util.ReplicaUtils;
import com.lanvebex.pprgenericws.pprreplica.Replica;

import java.util.Hashtable;
import java.util.Vector;

/** A process author's DECISION and TRANSFORM steps, as proc/Costly.xml calls them. */
public class ProcessSteps {

    /** 0 when the first group holds at least PARAM min objects, else 1. */
    public static Integer atLeast(Vector replicas, Hashtable params) throws Exception {
        // Only the first replica is read; any others are ignored.
        FFGroup g = ReplicaUtils.convertReplica2FFGroup(((Replica) replicas.firstElement()).getXml(true));
        // The first value of PARAM min is used. A missing min or a non-number throws; with min 1
        // and one object, the result is 0.
        int min = Integer.parseInt((String) ((Vector) params.get("min")).firstElement());
        return Integer.valueOf(g.getSize() >= min ? 0 : 1);
    }

    /** The first group, named after GROUPOUT. */
    public static Replica rename(Vector replicas, String groupOut, Hashtable params) throws Exception {
        // Only the first replica is renamed and returned; the others are dropped.
        FFGroup g = ReplicaUtils.convertReplica2FFGroup(((Replica) replicas.firstElement()).getXml(true));
        g.setName(groupOut);
        // Cast to FFBase to reach the public toXML.
        return new Replica(((FFBase) g).toXML());
    }
}
