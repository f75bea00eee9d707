/*
 * Turns a one-byte alert code into its name and into an SSLException whose subclass separates
 * handshake failures from record or parse errors. describe gives the text that newException puts
 * at the head of the message, and newAlertException is newException with no cause.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Alert descriptions: their standard names and the exception each one raises.
 */
final class AlertDescription {

    private AlertDescription() {
    }

    /**
     * Every listed code is below 128, so the signed byte matches its case directly.
     */
    static String describe(byte description) {
        switch (description) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            case 110: return "unsupported_extension";
            // Masking shows the code unsigned, so byte -1 gives "unknown alert 255" and not -1.
            default: return "unknown alert " + (description & 0xff);
        }
    }

    static SSLException newException(byte description, Throwable cause, String msg) {
        // The detail is added only when present: code 42 with "expired" gives "bad_certificate:
        // expired", and a null or empty msg gives just "bad_certificate".
        String text = describe(description) + (msg == null || msg.isEmpty() ? "" : ": " + msg);
        SSLException e;
        // Codes about negotiation or certificates give SSLHandshakeException, and codes about
        // malformed records or messages give SSLProtocolException. close_notify, internal_error,
        // user_canceled, no_renegotiation and unknown codes fall to a plain SSLException.
        switch (description) {
            case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 48: case 49:
            case 51: case 60: case 70: case 71: case 110:
                e = new SSLHandshakeException(text);
                break;
            case 10: case 20: case 21: case 22: case 30: case 47: case 50:
                e = new SSLProtocolException(text);
                break;
            default:
                e = new SSLException(text);
        }
        // The cause is set only when one is given, so a null cause leaves it unset.
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    static SSLException newAlertException(byte description, String msg) {
        return newException(description, null, msg);
    }
}
