package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

// Stand-in for the vendor's Netscape certificate type extension: the JDK's
// sun.security.x509.NetscapeCertTypeExtension does the work (get(name)).
public class NetscapeCertTypeExtension
        extends sun.security.x509.NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier(
            sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        super(bitString);
    }
}
