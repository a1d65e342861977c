package com.lanvebex.pprgenericws.pprreplica;

/** A group's XML as exchanged with process code. */
public class Replica {

    private String xml;

    public Replica(String xml) {
        this.xml = xml;
    }

    /** The XML, with its XML declaration or without. */
    public String getXml(boolean declaration) {
        // The stored text is left unchanged. Text that already had a declaration would come back
        // with two.
        return declaration ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml : xml;
    }
}
