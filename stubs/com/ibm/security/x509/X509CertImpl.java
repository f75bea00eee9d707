package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

// Stand-in for the vendor's X.509 certificate class: the JDK's
// sun.security.x509.X509CertImpl does the work. Certificates from the JDK's
// CertificateFactory are not of this type.
public class X509CertImpl extends sun.security.x509.X509CertImpl {

    // the Netscape cert type extension for its id, or null if absent
    public NetscapeCertTypeExtension getExtension(ObjectIdentifier id) throws IOException {
        sun.security.x509.Extension ext = getExtension(id.oid);
        if (ext == null) {
            return null;
        }
        return new NetscapeCertTypeExtension(
                new DerValue(ext.getExtensionValue()).getUnalignedBitString().toByteArray());
    }
}
