package com.ibm.security.util;

// Stand-in for the vendor's algorithm constraints type: the JDK's interface.
public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
