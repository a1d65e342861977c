package com.lanvebex.pprgenericws;

import com.lanvebex.pprgenericws.pprreplica.Replica;

/** Holds a replica handed back by a call. */
public class ReplicaHolder {

    /**
     * Null until a call fills it. It is set directly, without a setter.
     */
    public Replica value = null;

    public ReplicaHolder() {
    }

    public Replica getValue() {
        return value;
    }
}
