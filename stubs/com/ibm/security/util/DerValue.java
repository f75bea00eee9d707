package com.ibm.security.util;

import java.io.IOException;

// Stand-in for the vendor's DER value: the JDK's sun.security.util.DerValue
// does the work (getUnalignedBitString().toByteArray()).
public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoded) throws IOException {
        super(encoded);
    }
}
