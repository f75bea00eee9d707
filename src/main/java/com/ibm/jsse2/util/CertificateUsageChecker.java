/*
 * Checks that a certificate's key usage bits, extended key usage list and Netscape certificate
 * type permit the role named by the variant string given to create. checkCertificate compares
 * variant against entries of STRINGS and sends the certificate to checkClient, checkServer,
 * checkPurpose or checkSpecificPurpose; one variant returns at once without checks, and an
 * unmatched variant throws CertificateException. Each check throws ChainValidationException
 * carrying the certificate at the first usage that fails, then removes the extension OIDs it
 * handled from the certificate's critical set. A missing key usage or extended key usage extension
 * counts as allowing every usage, except that checkSpecificPurpose requires extended key usage.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks certificate usages.
 *
 */
class CertificateUsageChecker {

    private static final String EXTENDED_KEY_USAGE_OID, EMAIL_PROTECTION_OID, CLIENT_AUTH_OID, SERVER_AUTH_OID, CODE_SIGNING_OID, ANY_EXTENDED_KEY_USAGE_OID, TIMESTAMPING_OID, CODE_SIGNING_ALT_OID, NETSCAPE_CLIENT_TYPE, NETSCAPE_PURPOSE_TYPE, NETSCAPE_SERVER_TYPE;

    /**
     * Messages and OIDs are read by index below; the static block fills all 23 slots in order
     * through i, so inserting a line shifts every later index.
     */
    private static final String[] STRINGS = new String[23];
    private final String variant;
    private final String authType;
    static {
        int i = 0;
        CLIENT_AUTH_OID = decodeString(xorChars("")); //$NON-NLS-1$
        NETSCAPE_CLIENT_TYPE = decodeString(xorChars("")); //$NON-NLS-1$
        EMAIL_PROTECTION_OID = decodeString(xorChars("")); //$NON-NLS-1$
        TIMESTAMPING_OID = decodeString(xorChars("")); //$NON-NLS-1$
        EXTENDED_KEY_USAGE_OID = decodeString(xorChars("")); //$NON-NLS-1$
        CODE_SIGNING_ALT_OID = decodeString(xorChars("")); //$NON-NLS-1$
        SERVER_AUTH_OID = decodeString(xorChars("")); //$NON-NLS-1$
        CODE_SIGNING_OID = decodeString(xorChars("")); //$NON-NLS-1$
        ANY_EXTENDED_KEY_USAGE_OID = decodeString(xorChars("")); //$NON-NLS-1$
        NETSCAPE_SERVER_TYPE = decodeString(xorChars("")); //$NON-NLS-1$
        NETSCAPE_PURPOSE_TYPE = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        STRINGS[i++] = decodeString(xorChars("")); //$NON-NLS-1$
        // Arrays.asList gives fixed-size lists; they serve only as membership tables for the
        // authType passed to checkPurpose.
        DIGITAL_SIGNATURE_PURPOSES = Arrays.asList(decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")));
        KEY_ENCIPHERMENT_PURPOSES = Arrays.asList(decodeString(xorChars("")));
        KEY_AGREEMENT_PURPOSES = Arrays.asList(decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")));
    }
    /**
     * These are positions in the boolean array from X509Certificate.getKeyUsage, which follows the
     * X.509 KeyUsage bit order: 0 digitalSignature, 2 keyEncipherment, 4 keyAgreement.
     */
    private static final int DIGITAL_SIGNATURE_INDEX = 0x0, KEY_ENCIPHERMENT_INDEX = 0x2, KEY_AGREEMENT_INDEX = 0x4;
    private static final Collection<String> DIGITAL_SIGNATURE_PURPOSES, KEY_ENCIPHERMENT_PURPOSES, KEY_AGREEMENT_PURPOSES;

    private CertificateUsageChecker(String authType, String variant) {
        this.authType = authType;
        this.variant = variant;
    }

    static CertificateUsageChecker create(String authType, String variant) {
        return new CertificateUsageChecker(authType, variant);
    }

    /**
     * The authType parameter shadows the field of the same name and is cast to String only when
     * variant selects checkPurpose, so a non-String there throws ClassCastException. Three
     * variants route to checkServer, which itself tests for STRINGS[0x8] to skip its Netscape
     * check.
     */
    void checkCertificate(X509Certificate cert, Object authType) throws CertificateException {
        if (variant.equals(STRINGS[0xf]))
            return;
        if (variant.equals(STRINGS[0xb]))
            checkPurpose(cert, (String) authType);
        else if (variant.equals(STRINGS[0xd]))
            checkClient(cert);
        else if (variant.equals(STRINGS[0x10]))
            checkServer(cert);
        else if (variant.equals(STRINGS[0x8]))
            checkServer(cert);
        else if (variant.equals(STRINGS[0xe]))
            checkServer(cert);
        else if (variant.equals(STRINGS[0x11]))
            checkSpecificPurpose(cert);
        else
            throw new CertificateException(STRINGS[0xc] + variant);
    }

    /**
     * getCriticalExtensionOIDs returns null when the certificate has no critical extensions; the
     * empty set lets callers call remove without a null check, and remove on it just returns
     * false.
     */
    private Set<String> getCriticalOids(X509Certificate cert) {
        Set<String> oids = cert.getCriticalExtensionOIDs();
        if (oids == null)
            oids = Collections.emptySet();
        return oids;
    }

    private void removeExemptOid(Set<String> unrecognizedOids) throws CertificateException {
        // Removes the OID in STRINGS[0xa], which every check treats as handled.
        unrecognizedOids.remove(STRINGS[0xa]);
    }

    /**
     * An absent extended key usage extension returns true, meaning no restriction; otherwise the
     * list must hold usageOid or the any-usage OID. For example, a list holding only
     * SERVER_AUTH_OID passes a SERVER_AUTH_OID check and fails a CLIENT_AUTH_OID check.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> unrecognizedOids, String usageOid) throws CertificateException {
        List<String> extendedKeyUsages = cert.getExtendedKeyUsage();
        return ((extendedKeyUsages == null) ? true : (extendedKeyUsages.contains(usageOid) || extendedKeyUsages.contains(ANY_EXTENDED_KEY_USAGE_OID)));
    }

    /**
     * A missing key usage extension returns true, but a bit beyond the array length returns false,
     * so a 3-element array fails a KEY_AGREEMENT_INDEX (4) check even though no bit was cleared.
     */
    private boolean hasKeyUsage(X509Certificate cert, int bit) throws CertificateException {
        boolean[] keyUsages = cert.getKeyUsage();
        return (keyUsages == null) ? true : ((keyUsages.length > bit) ? keyUsages[bit] : false);
    }

    /**
     * The order of tests decides which message a failing certificate reports: key usage first,
     * then extended key usage, then the Netscape type.
     */
    private void checkClient(X509Certificate cert) throws CertificateException {
        Set<String> unrecognizedOids = getCriticalOids(cert);
        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_INDEX))
            throw new ChainValidationException(STRINGS[0x2], ChainValidationException.CHAIN_BROKEN, cert);
        if (!hasExtendedKeyUsage(cert, unrecognizedOids, CLIENT_AUTH_OID))
            throw new ChainValidationException(STRINGS[0x6], ChainValidationException.CHAIN_BROKEN, cert);
        if (!TrustedChainValidator.hasNetscapeUsage(cert, NETSCAPE_CLIENT_TYPE))
            throw new ChainValidationException(STRINGS[0x4], ChainValidationException.CHAIN_BROKEN, cert);
        // The handled OIDs are removed only after all three tests pass; a thrown exception skips
        // these removals.
        unrecognizedOids.remove(STRINGS[0x1]);
        unrecognizedOids.remove(EXTENDED_KEY_USAGE_OID);
        unrecognizedOids.remove(STRINGS[0x5]);
        removeExemptOid(unrecognizedOids);
    }

    /**
     * The authType lists are tried in a fixed order: key encipherment, then digital signature,
     * then key agreement. A value in more than one list is checked only against the first matching
     * bit, and an authType in no list throws CertificateException with the value appended.
     */
    private void checkPurpose(X509Certificate cert, String authType) throws CertificateException {
        Set<String> unrecognizedOids = getCriticalOids(cert);
        if (KEY_ENCIPHERMENT_PURPOSES.contains(authType)) {
            if (!hasKeyUsage(cert, KEY_ENCIPHERMENT_INDEX))
                throw new ChainValidationException(STRINGS[0x12], ChainValidationException.CHAIN_BROKEN, cert);
        }
        else if (DIGITAL_SIGNATURE_PURPOSES.contains(authType)) {
            if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_INDEX))
                throw new ChainValidationException(STRINGS[0x2], ChainValidationException.CHAIN_BROKEN, cert);
        }
        else if (KEY_AGREEMENT_PURPOSES.contains(authType)) {
            if (!hasKeyUsage(cert, KEY_AGREEMENT_INDEX))
                throw new ChainValidationException(STRINGS[0x16], ChainValidationException.CHAIN_BROKEN, cert);
        }
        else {
            throw new CertificateException(STRINGS[0x14] + authType);
        }

        // Any one of the three extended usages is enough; because hasExtendedKeyUsage returns true
        // when the extension is absent, a certificate without it passes on the first call.
        if (!(hasExtendedKeyUsage(cert, unrecognizedOids, EMAIL_PROTECTION_OID) || hasExtendedKeyUsage(cert, unrecognizedOids, CODE_SIGNING_ALT_OID) || hasExtendedKeyUsage(cert, unrecognizedOids, TIMESTAMPING_OID)))
            throw new ChainValidationException(STRINGS[0x13], ChainValidationException.CHAIN_BROKEN, cert);
        if (!TrustedChainValidator.hasNetscapeUsage(cert, NETSCAPE_PURPOSE_TYPE))
            throw new ChainValidationException(STRINGS[0x15], ChainValidationException.CHAIN_BROKEN, cert);
        unrecognizedOids.remove(STRINGS[0x1]);
        unrecognizedOids.remove(EXTENDED_KEY_USAGE_OID);
        unrecognizedOids.remove(STRINGS[0x5]);
        removeExemptOid(unrecognizedOids);
    }

    /**
     * For variant STRINGS[0x8] the Netscape type test is skipped and STRINGS[0x5] stays in the
     * critical set; the other server variants require the Netscape server type.
     */
    private void checkServer(X509Certificate cert) throws CertificateException {
        Set<String> unrecognizedOids = getCriticalOids(cert);
        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_INDEX))
            throw new ChainValidationException(STRINGS[0x2], ChainValidationException.CHAIN_BROKEN, cert);
        if (!hasExtendedKeyUsage(cert, unrecognizedOids, SERVER_AUTH_OID))
            throw new ChainValidationException(STRINGS[0x9], ChainValidationException.CHAIN_BROKEN, cert);
        if (!variant.equals(STRINGS[0x8])) {
            if (!TrustedChainValidator.hasNetscapeUsage(cert, NETSCAPE_SERVER_TYPE))
                throw new ChainValidationException(STRINGS[0x7], ChainValidationException.CHAIN_BROKEN, cert);
            unrecognizedOids.remove(STRINGS[0x5]);
        }
        unrecognizedOids.remove(STRINGS[0x1]);
        unrecognizedOids.remove(EXTENDED_KEY_USAGE_OID);
        removeExemptOid(unrecognizedOids);
    }

    private void checkSpecificPurpose(X509Certificate cert) throws CertificateException {
        Set<String> unrecognizedOids = getCriticalOids(cert);
        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_INDEX))
            throw new ChainValidationException(STRINGS[0x2], ChainValidationException.CHAIN_BROKEN, cert);
        // The extended key usage extension must be present here.
        List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
        // Unlike the other checks, an absent extended key usage extension fails here, so the later
        // hasExtendedKeyUsage call always sees a list and passes only on the code-signing or
        // any-usage OID.
        if (extendedKeyUsage == null)
            throw new ChainValidationException(STRINGS[0x3], ChainValidationException.CHAIN_BROKEN, cert);

        if (!hasExtendedKeyUsage(cert, unrecognizedOids, CODE_SIGNING_OID))
            throw new ChainValidationException(STRINGS[0x0], ChainValidationException.CHAIN_BROKEN, cert);
        unrecognizedOids.remove(STRINGS[0x1]);
        unrecognizedOids.remove(EXTENDED_KEY_USAGE_OID);
        removeExemptOid(unrecognizedOids);
    }

    /**
     * Only a one-char input gets its char XORed with 0x37; other lengths pass through unchanged
     * before decodeString.
     */
    private static char[] xorChars(String original) {
        char[] chars = original.toCharArray();
        if (chars.length != 1)
            return chars;
        chars[0] ^= 0x37;
        return chars;
    }

    /**
     * Each char is XORed with one of five keys chosen by its position modulo 5, and the result is
     * interned.
     */
    private static String decodeString(char[] chars) {
        int count = 0;
        while (count < chars.length) {
            int key;
            switch (count % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[count] = (char) (chars[count] ^ key);
            count++;
        }
        return new String(chars).intern();
    }
}
