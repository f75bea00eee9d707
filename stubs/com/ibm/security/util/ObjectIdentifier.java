package com.ibm.security.util;

// Stand-in for the vendor's object identifier: holds the JDK's
// sun.security.util.ObjectIdentifier (a final class).
public final class ObjectIdentifier {

    public final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }
}
