package com.lanvebex.enovfederationserver;

/** The bytes of a data group; written base64-encoded. */
public class FFData {

    /**
     * This is the array as given; getData returns the same array, not a copy.
     */
    private byte[] data;

    public FFData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
