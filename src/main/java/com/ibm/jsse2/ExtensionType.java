/*
 * Names the 16-bit hello extension types this code knows, each with a label for debug output.
 * valueOf returns the shared constant for a known id, so known types can be compared with ==. Any
 * other id gets a fresh object labelled "type_" plus the decimal id.
 */
package com.ibm.jsse2;

/**
 * The type of a hello extension: its 16-bit id and a name for debug output.
 */
final class ExtensionType {

    static final ExtensionType ELLIPTIC_CURVES = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    final int id;
    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    // the known type for this id, else a new unnamed one
    static ExtensionType valueOf(int id) {
        for (ExtensionType t : new ExtensionType[] { ELLIPTIC_CURVES, EC_POINT_FORMATS,
                SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO }) {
            if (t.id == id) {
                return t;
            }
        }
        // Example: id 35 prints as type_35. Each call makes a new object, so unknown types must be
        // compared by id, not with ==.
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
