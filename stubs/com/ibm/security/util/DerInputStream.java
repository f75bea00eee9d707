package com.ibm.security.util;

import java.io.IOException;

// Stand-in for the vendor's DER input stream: the JDK's
// sun.security.util.DerInputStream does the work.
public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
