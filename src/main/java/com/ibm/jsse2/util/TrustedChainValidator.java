/*
 * Checks an X.509 chain, ordered from the target certificate upward, against a fixed set of
 * certificates supplied at construction. The constructor indexes that set by subject name.
 * validateChain first calls completePath, which cuts the chain at the first certificate found in
 * the set or else appends a certificate from the set that signed the chain's last element. It then
 * walks the result from the top down, checking UntrustedCertificates status, algorithms, validity
 * dates, issuer names and signatures, plus CA extensions above the leaf. The messages and OIDs it
 * compares against come from the static initializer.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

public final class TrustedChainValidator extends ChainBuilderBase {
    final static String BASIC_CONSTRAINTS_OID;
    final static String NETSCAPE_CERT_TYPE_OID;
    final static String KEY_USAGE_OID;
    final static String EXTENDED_KEY_USAGE_OID;
    final static String CERT_POLICIES_OID;
    final static ObjectIdentifier NETSCAPE_CERT_TYPE_ID;

    private final static String SSL_SERVER_CERT_TYPE;
    private final static String SSL_CLIENT_CERT_TYPE;

    private final static Debug debug;

    /**
     * Maps a subject name to every supplied certificate with that subject, so completePath and
     * findTrustedCert look up by name instead of scanning the whole collection.
     */
    private final Map<X500Principal, List<X509Certificate>> certsBySubject;
    private final Collection certificates;

    /**
     * Holds messages, debug option names and the validator type values compared in
     * checkNetscapeCertType, indexed by position and filled by the static initializer.
     */
    private static final String[] STRINGS;
    
    TrustedChainValidator(String validatorType, Collection certificates) {
        super(STRINGS[20], validatorType);
        this.certificates = certificates;

        certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
        Iterator iter = certificates.iterator();
        while (iter.hasNext()) {
            // Every element must be an X509Certificate, because any other kind fails this cast
            // with ClassCastException.
            X509Certificate cert = (X509Certificate)iter.next();
            X500Principal subject = cert.getSubjectX500Principal();

            List<X509Certificate> subjectCerts =
                certsBySubject.get(subject);
            if (subjectCerts == null) {
                // Certificates sharing one subject stay in the same list, in the order the
                // collection yields them.
                subjectCerts = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, subjectCerts);
            }
            subjectCerts.add(cert);
        }
    }

    @Override
    public Collection getTrustedCertificates() {
        return certificates;
    }

    @Override
    X509Certificate[] validateChain(X509Certificate[] chain,
        Collection<X509Certificate> otherCerts,
        AlgorithmConstraints constraints, Object parameter)
        throws CertificateException {

        // Null and empty chains are rejected before completePath, which reads the last element and
        // would otherwise fail with an index error.
        if (chain == null || chain.length == 0) {
            throw new CertificateException(STRINGS[18]);
        }

        // validationDate comes from the base class and fixes the checking time; when it is null
        // the current time is used. The same date serves completePath and every validity check
        // below.
        Date date = validationDate;
        if (date == null) {
            date = new Date();
        }
        // After this call the last element is from the supplied set, and the chain may be shorter
        // than the input (cut at a match) or one element longer (issuer appended).
        chain = completePath(chain, date);
        X509Certificate lastCert = chain[chain.length - 1];

        // check anchor
        if (UntrustedCertificates.isUntrusted(lastCert)) {
            X500Principal subject = lastCert.getSubjectX500Principal();
            throw new ChainValidationException(STRINGS[19] + subject,
                    ChainValidationException.UNTRUSTED, lastCert);
        }

        // Both checkers are rooted at the last certificate, and the second applies the caller's
        // constraints only when some were passed.
        TrustAnchor ta = new TrustAnchor(lastCert, null);
        AlgorithmChecker disabledChecker = new AlgorithmChecker(ta);
        AlgorithmChecker constraintsChecker = null;
        if (constraints != null) {
            constraintsChecker = new AlgorithmChecker(ta, constraints);
        }

        // The chain starts with the target and ends with the trusted CA
        for (int i = chain.length - 2; i >= 0; i--) {
            // Index i+1 is the issuer of index i, so for a 3-element chain the pairs checked are
            // (1,2) and then (0,1); the last certificate's signature is never verified here.
            X509Certificate issuerCert = chain[i+1];
            X509Certificate cert = chain[i];
            X500Principal issuerDN = issuerCert.getSubjectX500Principal();

            // Check to make sure that this isn't an untrusted cert
            if (UntrustedCertificates.isUntrusted(cert)) {
                X500Principal subject = cert.getSubjectX500Principal();
                throw new ChainValidationException(STRINGS[19] + subject,
                        ChainValidationException.UNTRUSTED, cert);
            }

            // Algorithm checking
            try {
                disabledChecker.check(cert, Collections.emptySet());
                if (constraintsChecker != null) {
                    constraintsChecker.check(cert, Collections.emptySet());
                }
            } catch (CertPathValidatorException e) {
                throw new ChainValidationException(ChainValidationException.ALGORITHM_FAILURE, cert, e);
            }
           

            // Check each certificate in the chain for validity
            try {
                cert.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }

            // Signature verification
            if (!cert.getIssuerX500Principal().equals(issuerDN)) {
                // The name comparison runs before verify, so a certificate whose issuer differs
                // from the next certificate's subject is reported as ISSUER_MISMATCH rather than
                // as BAD_SIGNATURE.
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            PublicKey publicKey = issuerCert.getPublicKey();
            try {
                cert.verify(publicKey);
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.BAD_SIGNATURE, cert, e);
            }

            // Other checking of this non-leaf certificate
            if (i != 0) {
                // i is also the number of certificates below this one, which checkBasicConstraints
                // compares with the path length limit. The leaf at index 0 gets no CA checks.
                checkExtensions(cert, i);
            }
        }

        // Check the last certificate in the chain
        int n = chain.length - 1;
        // The loop never checks the dates of the last certificate, so they are checked here. Its
        // extensions are checked only when it is not itself the leaf and is a version 3
        // certificate, the only X.509 version that carries extensions.
        try {
            lastCert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, lastCert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, lastCert);
        }

        if ((n != 0) && (lastCert.getVersion() == 3)) {
            checkExtensions(lastCert, n);
        }

        return chain;
    }

    /**
     * Applies the CA checks to a certificate that has numBelowInChain certificates under it,
     * passing the critical-extension set to checks that remove the OIDs they handle.
     */
    private void checkExtensions(X509Certificate cert, int numBelowInChain)
            throws CertificateException {
        Set criticalExts = cert.getCriticalExtensionOIDs();
        // getCriticalExtensionOIDs returns null when a certificate has no critical extensions, so
        // an empty set is used instead and the later remove calls do not fail on null.
        if (criticalExts == null) {
            criticalExts = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, criticalExts, numBelowInChain);
        checkKeyUsage(cert, criticalExts);
        checkNetscapeCertType(cert, criticalExts);
        // ignore certificate policies
    }

    private void checkNetscapeCertType(X509Certificate cert, Set critSet)
            throws CertificateException {
        // One validator type value skips this check entirely. Two values require the SSL server
        // bit and two others require the SSL client bit, while any other type is rejected with a
        // CertificateException that names it.
        if (validatorType.equals(STRINGS[17])) {
            return;
        }

        if ((validatorType.equals(STRINGS[13]))
                || (validatorType.equals(STRINGS[10]))) {
            // hasNetscapeUsage returns true when the extension is absent, so only certificates
            // that carry the extension without the needed bit fail here.
            if (!hasNetscapeUsage(cert, SSL_SERVER_CERT_TYPE)) {
                throw new ChainValidationException(STRINGS[15],
                        ChainValidationException.POLICY_VIOLATION, cert);
            }
            critSet.remove(NETSCAPE_CERT_TYPE_OID);
        } else if ((validatorType.equals(STRINGS[14]))
                || (validatorType.equals(STRINGS[11]))) {
            if (!hasNetscapeUsage(cert, SSL_CLIENT_CERT_TYPE)) {
                throw new ChainValidationException(STRINGS[16],
                        ChainValidationException.POLICY_VIOLATION, cert);
            }
            critSet.remove(NETSCAPE_CERT_TYPE_OID);
        } else {
            throw new CertificateException(STRINGS[12] + validatorType);
        }
    }

    /**
     * Reads the Netscape certificate type extension, either from the library's parsed form or by
     * decoding the raw value, and reports whether the named usage bit is set.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String usage) {
        NetscapeCertTypeExtension ext;
        try {
            if (cert instanceof X509CertImpl) {
                ext = (NetscapeCertTypeExtension)
                        ((X509CertImpl) cert).getExtension(NETSCAPE_CERT_TYPE_ID);
                if (ext == null) {
                    return true; // no extension present
                }
            } else {
                // getExtensionValue returns the DER OCTET STRING that wraps the extension value,
                // so the wrapper is unwrapped and its contents are parsed as a BIT STRING before
                // the extension is built.
                byte[] extVal = cert.getExtensionValue(NETSCAPE_CERT_TYPE_OID);
                if (extVal == null) {
                    return true; // no extension present
                }
                DerInputStream in = new DerInputStream(extVal);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
    
                ext = new NetscapeCertTypeExtension(encoded);
            }
            return ext.get(usage);
        } catch (IOException e) {
            // A malformed extension makes this return false, which checkNetscapeCertType turns
            // into a policy violation.
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate cert, Set criticalExts,
            int numBelowInChain) throws CertificateException {
        criticalExts.remove(BASIC_CONSTRAINTS_OID);
        // getBasicConstraints returns -1 for a certificate that is not a CA; otherwise it returns
        // the path length limit, or Integer.MAX_VALUE when no limit is set.
        int maxPathLen = cert.getBasicConstraints();
        if (maxPathLen < 0) {
            throw new ChainValidationException(STRINGS[9],
                    ChainValidationException.POLICY_VIOLATION, cert);
        }
        // The certificate directly below counts as the end entity and not toward the limit, so the
        // count drops by one. For example, a CA at index 2 has one certificate counted against its
        // limit and fails if that limit is 0.
        numBelowInChain--;
        if (numBelowInChain > maxPathLen) {
            throw new ChainValidationException(STRINGS[8],
                    ChainValidationException.POLICY_VIOLATION, cert);
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set criticalExts)
            throws CertificateException {
        criticalExts.remove(KEY_USAGE_OID);
        criticalExts.remove(EXTENDED_KEY_USAGE_OID);

        // check key usage
        boolean[] keyUsage = cert.getKeyUsage();
        // A certificate without the key usage extension yields null and passes. A boolean array
        // shorter than 6 cannot hold bit 5, so it fails the same way as an unset bit.
        if (keyUsage != null) {
            // keyCertSign must be asserted
            if ((keyUsage.length < 6) || (!keyUsage[5])) {
                throw new ChainValidationException(STRINGS[7],
                        ChainValidationException.POLICY_VIOLATION, cert);
            }
        }
    }

    /**
     * Returns the chain cut just after its first certificate that is also in the supplied set, or
     * else the full chain plus one supplied certificate that signed its last element; otherwise it
     * throws NO_PATH.
     */
    private X509Certificate[] completePath(X509Certificate[] chain, Date date)
            throws CertificateException {

        // if the chain already contains a trusted certificate, use the chain up to it
        X509Certificate cert = null;

        List<X509Certificate> newChain = new ArrayList<X509Certificate>(chain.length);

        int i;
        // The scan runs from the leaf upward, so for a 4-element chain whose elements 1 and 3 both
        // match, the result is elements 0 and 1 only.
        for (i = 0; i < chain.length; i++) {

            cert = findTrustedCert(chain[i]);
            if(cert != null ) {
                if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                    System.out.println(STRINGS[4]);
                    System.out.println(cert);
                }
                // A copy length of i + 1 keeps indices 0 through i.
                return Arrays.copyOf(chain, i + 1);
            }
        }

        for( i = 0; i < chain.length; i++ ) {
            newChain.add(chain[i]);
            if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                System.out.println(STRINGS[6] + chain[i].toString());
            }
        }

        // Only the top of the given chain is extended, and by at most one certificate.
        cert = chain[chain.length - 1];
        X500Principal subject = cert.getSubjectX500Principal();
        X500Principal issuer = cert.getIssuerX500Principal();

        // Skip the following steps if the subject and the
        // issuer are the same
        if (!subject.equals(issuer)) {
            List<X509Certificate> certs = certsBySubject.get(issuer);
            if (certs != null) {
                Iterator<X509Certificate> iter = certs.iterator();
                while (iter.hasNext()) {
                    X509Certificate trustedCert = iter.next();

                    // Validate the certificate
                    try {
                        // Each candidate is checked for its dates and then tried as the signer of
                        // the top certificate. The first candidate that passes both is appended
                        // and returned, while any failure only logs and moves on to the next
                        // candidate with the same subject.
                        trustedCert.checkValidity(date);
                        cert.verify(trustedCert.getPublicKey());

                        // if signature verification does not throw an exception
                        // then we're in business

                        newChain.add(trustedCert);

                        if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                            System.out.println(STRINGS[4]);
                            System.out.println(trustedCert);
                        }

                        return newChain.toArray(ChainBuilderBase.EMPTY_CERTIFICATES);
                    } catch (CertificateExpiredException e) {
                        if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                            System.out.println(STRINGS[2]);
                            System.out.println(trustedCert);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                            System.out.println(STRINGS[5]);
                            System.out.println(trustedCert);
                        }
                    } catch (GeneralSecurityException e) {
                        if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
                            System.out.println(STRINGS[0]);
                            System.out.println(trustedCert);
                        }
                    }
                }
            }
        }
        // Reached when the top certificate is self-issued, when no supplied certificate has its
        // issuer as subject, or when every candidate was outside its dates or failed to verify it.
        if ((debug != null) && (Debug.isOn(STRINGS[1]))) {
            System.out.println(STRINGS[3]);
        }

        throw new ChainValidationException(ChainValidationException.NO_PATH);
    }

    /**
     * Returns its argument when a supplied certificate with the same subject is equal to it under
     * X509Certificate.equals, which compares encoded forms; otherwise returns null.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();

        List<X509Certificate> certs = certsBySubject.get(subject);
        if (certs == null) {
            return null;
        } else {
            Iterator<X509Certificate> iter = certs.iterator();
            while (iter.hasNext()) {
                X509Certificate trustedCert = iter.next();

                // Check to see if the certificate matches
                if (trustedCert.equals(cert)) {
                    return cert;
                }
            }
        }
        return null;
    }

    // decodes the masked string constants
    static {
        // Each value goes through prepare and then decode. The resulting debug instance is tested
        // for null by every debug print in completePath, alongside Debug.isOn(STRINGS[1]).
        SSL_SERVER_CERT_TYPE = decode(prepare(""));
        CERT_POLICIES_OID = decode(prepare(""));
        EXTENDED_KEY_USAGE_OID = decode(prepare(""));
        BASIC_CONSTRAINTS_OID = decode(prepare(""));
        SSL_CLIENT_CERT_TYPE = decode(prepare(""));
        KEY_USAGE_OID = decode(prepare(""));
        NETSCAPE_CERT_TYPE_OID = decode(prepare(""));

        String[] strings = new String[21];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        STRINGS = strings;

        NETSCAPE_CERT_TYPE_ID = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(decode(prepare("")));
    }

    /**
     * Flips a one-character input with 0x25 before decode, and returns inputs of any other length
     * as their char array unchanged.
     */
    private static char[] prepare(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x25;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by position modulo 5, so positions
     * 0 and 5 share a key, and then interns the result.
     */
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
