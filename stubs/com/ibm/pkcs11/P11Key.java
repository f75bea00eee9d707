package com.ibm.pkcs11;

// Stand-in for the vendor's PKCS#11 (hardware) key type; no key of this
// project is one, so rm() is never reached.
public interface P11Key {

    // releases the key in the token
    void rm();
}
