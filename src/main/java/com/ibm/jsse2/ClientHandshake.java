/*
 * Runs the client side of an SSL/TLS handshake for an engine. createHandshake builds the
 * ClientHello, and handleMessage then takes each server message by its handshake type, recording
 * the chosen version and suite, the server certificates and keys, and any certificate request. On
 * ServerHelloDone the client sends its certificate, key exchange, CertificateVerify and Finished,
 * and the server's Finished is checked last. When asyncTasks is false all of this runs inline.
 * Otherwise the slow steps are stored in pendingTasks as delegated tasks, and runHandshake moves
 * through the state values, writing messages only once the tasks it needs have run. The key fields
 * are written by the message handlers and read later by the sending code and the inner task
 * classes, so handlers must run in message order.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client handshake state machine built on HandshakeState, from which it inherits currentStep,
 * state, session, pendingTasks, asyncTasks, the input and output streams and the negotiated suite
 * fields it reads throughout.
 */
final class ClientHandshake extends HandshakeState
{
    /**
     * Server chain copied from the cached session in createHandshake, only when renegotiating and
     * debugPrinted is false; a session without verified peers leaves it null.
     */
    private X509Certificate[] peerCertificates;

    /**
     * Fixed at construction. It decides whether the server certificate hash is stored or compared,
     * which renegotiation_info branch serverHello takes, and how createHandshake treats the SCSV
     * and the extension.
     */
    private boolean renegotiating;

    /**
     * Set to -1 by the constructor.
     */
    protected int lastMessageType;

    /**
     * Server's Diffie-Hellman public value from ServerKeyExchange, combined with dhKeys to derive
     * the premaster secret.
     */
    private BigInteger dhServerPublic;

    /**
     * Public key of the leaf server certificate. It verifies ServerKeyExchange signatures, and it
     * is the RSA encryption key or the static ECDH peer key when no temporary key applies.
     */
    private PublicKey serverPublicKey;

    /**
     * Server's temporary key from ServerKeyExchange: the signed RSA key for RSA suites, or the
     * server's ECDH point for ECDHE and anonymous ECDH.
     */
    private PublicKey ephemeralPublicKey;

    /**
     * Client Diffie-Hellman pair made from the server's p and g, inline or by DhKeyGenTask. It
     * stays null until one of those runs.
     */
    private DhKeyPair dhKeys;

    /**
     * Client ECDH pair on the server's curve, made by handleEcdhServerKeyExchange, EcKeyGenTask,
     * PreMasterSecretTask or the static-ECDH branch of sendClientKeyExchange.
     */
    private EcdhKeyPair ecdhKeys;

    /**
     * Read once from a Debug boolean property, defaulting to false.
     */
    private static final boolean debugEnabled;

    /**
     * Static flag read under a privileged action. While it is false, a renegotiating
     * createHandshake copies the cached session's peer certificates.
     */
    private static boolean debugPrinted;

    /**
     * Version placed in the ClientHello: the current protocolVersion, or a cached session's
     * version when resumption is offered. It is later passed as the second version argument of
     * RsaKeyExchange.
     */
    private ProtocolVersion negotiatedVersion;

    /**
     * Non-null only after a CertificateRequest arrives. It makes the client send a certificate
     * message and supplies the requested types and authorities.
     */
    private HandshakeMessage.CertificateRequest certRequest;

    /**
     * Reset by every ServerHello and set when a ServerKeyExchange arrives. It picks the temporary
     * or the certificate key for RSA suites, and the RSA key type for RSA_EXPORT trust checks.
     */
    private boolean serverKeyExchangeSeen;

    /**
     * Read by checkSigAlgorithms to compare server certificate signatures against the
     * signature_algorithms extension the client sent.
     */
    private HelloExtensions helloExtensions;

    private EcUtil ecHelper;

    /**
     * Messages and debug category names, filled once in the static block and read by fixed index
     * everywhere in the class. Reordering the entries would change every message and debug check
     * that uses them.
     */
    private static final String[] stringTable;

    /**
     * The table must be filled before anything else here, because the debug output further down
     * reads stringTable[0].
     */
    static
    {
        // Each entry is made by passing a literal through toXorChars and then decodeString. Both
        // edit the same char array in place before it becomes an interned String.
        stringTable = new String[] {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
        };

        // The property name is built with the same two helpers as the table entries.
        debugEnabled = Debug.getBooleanProperty(decodeString(
            toXorChars("")), false);

        // The property is read inside AccessController.doPrivileged so the lookup runs with this
        // code's own permissions rather than the caller's. The anonymous action builds the
        // property name in its own static block.
        boolean debugPrinted_ = (Boolean) AccessController.doPrivileged(
                new PrivilegedAction()
                {
                    private static final String flag;

                    static
                    {
                        // Each char is XORed with one of five keys, chosen by its position modulo
                        // 5, so positions 0, 5, 10 and so on share a key.
                        char[] chars = "".toCharArray();
                        int index = 0;

                        while (index < chars.length)
                        {
                            int key;

                            switch (index % 5)
                            {
                            case 0:
                                key = 31;
                                break;
                            case 1:
                                key = 43;
                                break;
                            case 2:
                                key = 24;
                                break;
                            case 3:
                                key = 126;
                                break;
                            default:
                                key = 53;
                                break;
                            }
                            chars[index] = (char) (chars[index] ^ key);
                            index++;
                        }

                        flag = new String(chars).intern();
                    }

                    @Override
                    public Object run()
                    {
                        return Debug.getBooleanProperty(flag, false);
                    }

                });

        // Whether the flag is true or false, a line is printed under the same condition: a debug
        // stream exists, the category in stringTable[0] is on and checkCertHash is off. Only the
        // printed text differs.
        if (debugPrinted_)
        {
            if (debugStream != null
                    && Debug.isOn(stringTable[0])
                    && !checkCertHash)
            {
                System.out
                        .println(decodeString(toXorChars("")));
            }
        }
        else if (debugStream != null
                && Debug.isOn(stringTable[0])
                && !checkCertHash)
        {
            System.out
                    .println(decodeString(toXorChars("")));
        }
        // The static field is assigned only after the output above, from the value the privileged
        // lookup returned.
        debugPrinted = debugPrinted_;
    }

    /**
     * Only the engine, parameters, configuration and the renegotiation flag are used. The
     * remaining handshake state begins at its defaults, and lastMessageType begins at -1.
     */
    ClientHandshake(SSLEngineImpl context, HandshakeParams sslContext, EngineConfig protocols,
                    ProtocolVersion version, boolean initialHandshake,
                    boolean renegotiation)
    {
        super(context, sslContext, protocols, true, true);

        peerCertificates = null;
        lastMessageType = -1;
        renegotiating = renegotiation;
    }

    /**
     * Dispatches one server handshake message by its TLS type: 0 HelloRequest, 2 ServerHello, 11
     * Certificate, 12 ServerKeyExchange, 13 CertificateRequest, 14 ServerHelloDone, 20 Finished.
     * Any other type ends the handshake with a protocol exception. Messages are read from input,
     * which the handlers consume, so each case must build exactly one message.
     */
    @Override
    void handleMessage(byte messageType, int byteLength)
            throws IOException
    {
        // currentStep holds the highest type handled so far, so messages must arrive in rising
        // order. After ServerHello currentStep is 2, so Certificate (11) passes and a second
        // ServerHello (2 >= 2) is rejected. After a resumed ServerHello currentStep is 19, so only
        // Finished (20) passes. HelloRequest (0) is exempt.
        if (currentStep >= messageType && messageType != 0)
        {
            throw new SSLProtocolException(stringTable[27]
                                               + messageType);
        }
        switch (messageType)
        {
        case 2:
            serverHello(new HandshakeMessage.ServerHello(input, byteLength));
            break;
        case 0:
            handleHelloRequest(new HandshakeMessage.HelloRequest(input));
            break;
        case 11:
            // Anonymous and Kerberos key exchanges carry no server certificate, so a Certificate
            // message for them draws alert 10, unexpected_message.
            if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_KRB5
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_KRB5_EXPORT)
            {
                context
                        .fatalAlertWithMessage((byte) 10,
                               stringTable[37]);
            }

            // In task mode only the cheap checks run here. The trust manager check becomes a
            // CertificateValidationTask stored under stringTable[35], and runHandshake waits on
            // that key.
            if (asyncTasks)
            {
                HandshakeMessage.CertificateMessage certMessage = new HandshakeMessage.CertificateMessage(input);
                X509Certificate[] certs = certMessage.getCertificates();

                if (debugStream != null && Debug.isOn(stringTable[0]))
                {
                    certMessage.print(System.out);
                }

                // An empty chain draws alert 42, bad_certificate.
                if (certs.length == 0)
                {
                    context
                            .fatalAlertWithMessage((byte) 42,
                                   stringTable[29]);
                }

                // check the certificates' signature algorithms
                if (protocolVersion.code == ProtocolVersion.TLS_1_2_CODE)
                {
                    if (!checkSigAlgorithms(certs))
                    {
                        context
                                .fatalAlertWithMessage((byte) 42,
                                       stringTable[39]);
                    }
                }

                CertificateValidationTask certTask = new CertificateValidationTask(
                        certs);

                pendingTasks.put(stringTable[35],
                                 certTask);

                // Hashes the encoded leaf certificate. The first handshake stores the hash on the
                // engine, and a renegotiation must present a leaf with an identical hash or it
                // fails with alert 40. This keeps the server identity from changing between
                // handshakes.
                if (checkCertHash)
                {
                    MessageDigest digest = CryptoSupport.getDigest();
                    byte[] certHash = null;

                    try
                    {
                        certHash = digest.digest(certs[0].getEncoded());
                    }
                    catch (CertificateEncodingException cee)
                    {
                        context.fatalAlertWithMessage((byte) 40,
                                      stringTable[31]);
                    }

                    if (renegotiating)
                    {
                        if (context.getPeerCertificateHash() == null
                                || !MessageDigest.isEqual(
                                    context.getPeerCertificateHash(), certHash))
                        {
                            context.fatalAlertWithMessage((byte) 40,
                                          stringTable[25]);
                        }
                    }
                    else
                    {
                        context.setPeerCertificateHash(certHash);
                    }
                }

                // In task mode the chain is recorded on the session and serverPublicKey is taken
                // at once, before the deferred trust check has run.
                session.setPeerCertificates(certs);
                serverPublicKey = certs[0].getPublicKey();

                if (Debug.isOn(stringTable[2]))
                {
                    Debug
                            .println(Debug.category,
                                     stringTable[33]);
                }

                break;
            }

            // Inline mode validates and stores the chain first, then reads the leaf key back from
            // the session it was written to.
            handleServerCertificate(new HandshakeMessage.CertificateMessage(input));
            serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
            break;

        case 13:
            // Anonymous suites cannot ask the client to authenticate.
            if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
            {
                throw new SSLHandshakeException(stringTable[40]);
            }
            certRequest = new HandshakeMessage.CertificateRequest(input, protocolVersion);
            // For TLS 1.2 and later, the server's signature schemes are filtered by
            // algorithmConstraints. An absent or empty list, or one the filter empties, fails the
            // handshake. The result is stored on both the handshake and the session for the later
            // CertificateVerify.
            if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
            {
                Collection<SignatureScheme> algorithms = certRequest
                        .getSchemes();

                if (algorithms != null && !algorithms.isEmpty())
                {
                    Collection<SignatureScheme> schemes = SignatureScheme
                            .filter(algorithmConstraints, algorithms);

                    if (schemes.isEmpty())
                    {
                        throw new SSLHandshakeException(stringTable[32]);
                    }

                    setSignatureSchemes(schemes);
                    session.setSignatureSchemes(schemes);
                }
                else
                {
                    throw new SSLHandshakeException(stringTable[36]);
                }
            }
            break;

        case 14:
            // ServerHelloDone ends the server flight and triggers the whole client flight.
            sendClientKeyExchange(new HandshakeMessage.ServerHelloDone(input));
            break;

        case 20:
            handleFinished(new HandshakeMessage.FinishedMessage(protocolVersion, input,
                                               cipherSuite));
            break;

        // ServerKeyExchange is parsed according to the suite's key exchange. RSA suites carry a
        // signed temporary RSA key. DHE and ECDHE messages are verified against serverPublicKey
        // over both randoms. Anonymous DH is parsed unsigned. Static DH, static ECDH and Kerberos
        // never take this message, so they end with a protocol exception. Signature errors go to
        // handleError with one shared message.
        case 12:
            serverKeyExchangeSeen = true;
            switch (keyExchange)
            {
            case K_RSA:
            case K_RSA_FIPS:
            case K_RSA_EXPORT:
                try
                {
                    handleRsaServerKeyExchange(new HandshakeMessage.RsaClientKeyExchange(input,
                        serverPublicKey));
                }
                catch (GeneralSecurityException gse)
                {
                    handleError(stringTable[28],
                                gse);
                }
                break;
            case K_DH_ANON:
                try
                {
                    handleDhServerKeyExchange(new HandshakeMessage.DhServerKeyExchange(
                        input, protocolVersion, cipherSuite.exportable));
                }
                catch (GeneralSecurityException gse)
                {
                    handleError(stringTable[28],
                                gse);
                }
                break;
            case K_DHE_DSS:
            case K_DHE_RSA:
                try
                {
                    handleDhServerKeyExchange(new HandshakeMessage.DhServerKeyExchange(
                        input, serverPublicKey, clientRandom.randomBytes,
                        serverRandom.randomBytes, byteLength, getPeerHost(),
                        protocolVersion, cipherSuite.exportable));
                }
                catch (GeneralSecurityException gse)
                {
                    handleError(stringTable[28],
                                gse);
                }
                break;
            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDH_ANON:
                try
                {
                    handleEcdhServerKeyExchange(new HandshakeMessage.EcdhServerKeyExchange(
                        input, serverPublicKey, clientRandom.randomBytes,
                        serverRandom.randomBytes, getPeerHost(),
                        protocolVersion));
                }
                catch (GeneralSecurityException gse)
                {
                    handleError(stringTable[28],
                                gse);
                }
                break;
            case K_DH_RSA:
            case K_DH_DSS:
            case K_ECDH_ECDSA:
            case K_ECDH_RSA:
                throw new SSLProtocolException(stringTable[38]
                                                   + keyExchange);
            case K_KRB5:
            case K_KRB5_EXPORT:
                throw new SSLProtocolException(stringTable[34]);
            default:
                throw new SSLProtocolException(stringTable[30]
                                                   + keyExchange);
            }
            break;

        default:
            throw new SSLProtocolException(stringTable[26]
                                               + messageType);
        }

        // currentStep only ever grows. A HelloRequest, type 0, never lowers it.
        if (currentStep < messageType)
        {
            currentStep = messageType;
        }
    }

    /**
     * Answers HelloRequest with a new ClientHello only while currentStep is below 1. Once any
     * server handshake message has been handled the request is ignored.
     */
    private void handleHelloRequest(HandshakeMessage.HelloRequest helloRequest)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            helloRequest.print(System.out);
        }

        // Once any server message has raised currentStep to 1 or more, the request is dropped.
        if (currentStep < 1)
        {
            sendClientHello();
        }
    }

    /**
     * Handles ServerHello in a fixed order: anonymous-suite trust checks, then version, random,
     * suite, compression, renegotiation_info, then resumption or a new session.
     * serverKeyExchangeSeen is cleared first so a flag left over from an earlier handshake cannot
     * choose the wrong RSA key.
     */
    private void serverHello(HandshakeMessage.ServerHello hello) throws IOException
    {
        serverKeyExchangeSeen = false;
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            hello.print(System.out);
        }

        // With an anonymous suite there is no chain to check. A RejectingTrustManager refuses
        // outright. Otherwise, in inline mode only, the trust manager is asked about a null chain
        // with the key exchange name, and either exception it throws becomes a handshake failure
        // naming the manager class and suite.
        if (hello.cipherSuite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                || hello.cipherSuite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
        {

            X509TrustManager mgr = sslContext.getTrustManager();

            if (mgr instanceof RejectingTrustManager)
            {
                throw new SSLHandshakeException(stringTable[5]
                                                    + hello.cipherSuite);
            }

            String keyType = hello.cipherSuite.keyExchange.name;

            if (!asyncTasks)
            {
                try
                {
                    // an anonymous suite has no certificate chain to check
                    mgr.checkServerTrusted(null, keyType);
                }
                catch (IllegalArgumentException iae)
                {
                    throw new SSLHandshakeException(
                        stringTable[21]
                            + mgr.getClass().getName()
                            + stringTable[14]
                            + hello.cipherSuite);

                }
                catch (CertificateException ce)
                {
                    throw new SSLHandshakeException(
                        stringTable[21]
                            + mgr.getClass().getName()
                            + stringTable[14]
                            + hello.cipherSuite);
                }
            }

            // When certificate hashes are tracked, an anonymous renegotiation after a handshake
            // that stored a server hash fails with alert 40. A first handshake clears any stored
            // hash instead.
            if (checkCertHash)
            {
                if (renegotiating)
                {
                    if (context.getPeerCertificateHash() != null)
                    {
                        context.fatalAlertWithMessage((byte) 40,
                                      stringTable[8]);
                    }
                }
                else
                {
                    context.setPeerCertificateHash(null);
                }
            }
        }

        // An unsupported version ends the handshake. A supported one sets the handshake hash and
        // protocolVersion before the TLS 1.2 PRF check below reads protocolVersion.
        ProtocolVersion selectedVersion = hello.version;

        if (!isSupported(selectedVersion))
        {
            throw new SSLHandshakeException(stringTable[24] +
                selectedVersion + stringTable[17]
                + stringTable[11]);
        }

        handshakeHash.setVersion(selectedVersion);
        setProtocolVersion(selectedVersion);

        // The server random is kept for verifying ServerKeyExchange signatures and for key
        // derivation.
        serverRandom = hello.random;

        // A suite the client does not support draws alert 47, illegal_parameter.
        if (!isSupported(hello.cipherSuite))
        {
            context.fatalAlertWithMessage((byte) 47,
                          stringTable[4]
                              + hello.cipherSuite);
        }

        setCipherSuite(hello.cipherSuite);
        // Only TLS 1.2 and later take the PRF hash from the suite. Older versions keep the
        // handshake hash's own setting.
        if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
        {
            handshakeHash.setPrfHash(cipherSuite.prfAlgorithm
                .getHashName());
        }

        // Only compression method 0 is accepted. Any other value draws alert 47.
        if (hello.compressionMethod != 0)
        {
            context
                    .fatalAlertWithMessage((byte) 47,
                           stringTable[20]
                               + hello.compressionMethod);
        }

        // On the first handshake the server's renegotiation_info reply decides whether secure
        // renegotiation is recorded. Without it, verifyMode 1 or 3 fails with alert 40, and any
        // other mode only logs. A renegotiation on a secure connection checks the extension
        // through checkRenegotiationInfo instead.
        if (!renegotiating)
        {
            boolean secureRenegotiation = checkServerHelloExtensions(hello);
            context.setSecureRenegotiation(secureRenegotiation);
            if (!secureRenegotiation)
            {
                if (verifyMode == 1
                        || verifyMode == 3)
                {
                    context.fatalAlertWithMessage((byte) 40,
                                  stringTable[13]);
                }
                else if (debugStream != null
                        && Debug.isOn(stringTable[0]))
                {
                    System.out.println(stringTable[7]);
                }
            }
        }
        else if (context.isSecureRenegotiation())
        {
            checkRenegotiationInfo(hello);
        }
        else if (serverVerifyMode == 1)
        {
            if (hello.extensions
                .get(ExtensionType.RENEGOTIATION_INFO) != null)
            {
                context.fatalAlertWithMessage((byte) 40,
                              stringTable[23]);
            }

            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                System.out.println(stringTable[16]);
            }
        }
        else
        {
            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                System.out
                        .println(stringTable[10]);
            }
            if (protocolVersion.code >= ProtocolVersion.SSL_3_0.code)
            {
                context
                        .sendAlert((byte) 100);
                context.fatalAlertWithMessage((byte) 40,
                              stringTable[3]);
            }
            else
            {
                context.fatalAlertWithMessage((byte) 40,
                              stringTable[3]);
            }
        }

        // The server resumes by echoing the cached session ID. The suite and version must then
        // equal the cached ones. currentStep becomes 19, so the server's Finished is the only
        // message accepted next. The master secret comes from the session, through a
        // SessionKeyTask and state 19 in task mode or directly otherwise, and returning early
        // skips the new-session step.
        if (session != null)
        {
            if (session.getSessionId().equals(hello.sessionId))
            {
                CipherSuite sessionCipher = session.getSuite();

                if (cipherSuite != sessionCipher)
                {
                    throw new SSLProtocolException(stringTable[19]);
                }

                ProtocolVersion oldVersion = session.getProtocolVersion();

                if (protocolVersion != oldVersion)
                {
                    throw new SSLProtocolException(stringTable[12]);
                }

                resumed = true;
                currentStep = 19;

                if (asyncTasks)
                {
                    SessionKeyTask keyTask = new SessionKeyTask(
                        session.getMasterSecret());

                    pendingTasks.put(stringTable[6],
                                     keyTask);

                    state = 19;

                    if (Debug.isOn(stringTable[2]))
                    {
                        Debug
                                .println(Debug.category,
                                         stringTable[22]);
                    }
                }
                else
                {
                    setMasterSecret(session.getMasterSecret());
                }
                if (debugStream != null && Debug.isOn(stringTable[15]))
                {
                    System.out.println(stringTable[9]
                        + session);
                }
                return;
            }
            else
            {
                session = null;

                if (!allowNewSession)
                {
                    throw new SSLException(stringTable[1]);
                }
            }
        }

        // A new session is created under the server's session ID with the engine's peer host and
        // port. Certificates and keys are added to it as later messages arrive.
        session = new SSLSessionImpl(protocolVersion, cipherSuite,
            getPeerHost(), hello.sessionId, context.getPeerHost(),
            context.getPeerPort(), false);

        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            System.out.println(stringTable[18] + cipherSuite);
        }
    }

    /**
     * Verifies the server's signature over both randoms with the certificate key. A failure draws
     * alert 40. The signed temporary key becomes the RSA encryption key once serverKeyExchangeSeen
     * is set.
     */
    private void handleRsaServerKeyExchange(HandshakeMessage.RsaClientKeyExchange handshake)
            throws IOException, GeneralSecurityException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            handshake.print(System.out);
        }

        if (!handshake.verify(serverPublicKey, clientRandom, serverRandom))
        {
            context.fatalAlertWithMessage((byte) 40,
                          stringTable[45]);
        }

        ephemeralPublicKey = handshake.getPublicKey();
    }

    /**
     * Saves the server's DH public value and makes a client pair from the server's p and g. In
     * task mode generation is deferred under stringTable[59] and the method returns early, so
     * dhKeys stays null until that task runs.
     */
    private void handleDhServerKeyExchange(HandshakeMessage.DhServerKeyExchange handshake)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            handshake.print(System.out);
        }

        dhServerPublic = handshake.getPublicValue();

        if (asyncTasks)
        {
            DhKeyGenTask dhTask = new DhKeyGenTask(handshake.getP(),
                handshake.getG());

            pendingTasks.put(stringTable[59],
                             dhTask);

            if (Debug.isOn(stringTable[2]))
            {
                Debug
                        .println(Debug.category,
                                 stringTable[60]);
            }

            return;
        }

        dhKeys = new DhKeyPair(handshake.getP(), handshake.getG(),
                               sslContext.getRandom());
    }

    /**
     * Keeps the server's ECDH point as ephemeralPublicKey and makes a client pair on the same
     * curve parameters, either inline or as a task stored under stringTable[70].
     */
    private void handleEcdhServerKeyExchange(HandshakeMessage.EcdhServerKeyExchange handshake)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            handshake.print(System.out);
        }

        ECPublicKey ecdh = handshake.getPublicKey();
        ephemeralPublicKey = ecdh;

        if (asyncTasks)
        {
            EcKeyGenTask ecTask = new EcKeyGenTask(ecdh.getParams(),
                sslContext.getRandom());

            pendingTasks.put(stringTable[70],
                             ecTask);

            if (Debug.isOn(stringTable[2]))
            {
                Debug
                        .println(Debug.category,
                                 stringTable[76]);
            }

            return;
        }

        ecdhKeys = new EcdhKeyPair(ecdh.getParams(), sslContext.getRandom());
    }

    /**
     * Sends the client flight after ServerHelloDone: an optional Certificate, the key exchange,
     * key derivation, an optional CertificateVerify, then Finished. In task mode it only registers
     * tasks and sets state 14, and runHandshake writes the messages later.
     */
    private void sendClientKeyExchange(HandshakeMessage.ServerHelloDone handshake)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            handshake.print(System.out);
        }

        // ServerHelloDone is folded into the handshake hash before any client message is hashed.
        // CertificateVerify and Finished cover that hash, so this order is required.
        input.updateHash();

        PrivateKey key = null;
        HandshakeMessage.CertificateMessage certificateMessage = null;
        ClientCertificateTask certTask = null;

        if (certRequest != null)
        {
            X509ExtendedKeyManager keyManager = sslContext
                    .getKeyManager();

            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                System.out
                        .println(stringTable[82]
                                     + keyManager.getClass().getName());
            }

            String keyType = null;
            // Maps the requested certificate types to key manager key types. Types 1 and 2 map to
            // table entries, while 64 and unknown types map to none, and repeats are skipped. For
            // example, types [1, 1, 64] give a single key type.
            ArrayList<String> keyTypes = new ArrayList<String>(4);

            for (int index = 0; index < certRequest.certificateTypes.length; index++)
            {
                switch (certRequest.certificateTypes[index])
                {
                case 1:
                    keyType = stringTable[79];
                    break;
                case 2:
                    keyType = stringTable[87];
                    break;
                case 64:
                    keyType = null;
                    break;
                default:
                    keyType = null;
                    break;
                }

                if (keyType != null && !keyTypes.contains(keyType))
                {
                    keyTypes.add(keyType);
                }
            }

            String alias = null;
            int size = keyTypes.size();

            // If no requested type is recognised, no alias is looked up, and inline mode then
            // answers with an empty chain.
            if (size != 0)
            {
                String[] keyTypeArray = keyTypes.toArray(new String[size]);

                // Alias selection is deferred to a ClientCertificateTask stored under
                // stringTable[74]. If building it throws an IOException, the error is logged and
                // no task is stored.
                if (asyncTasks)
                {
                    try
                    {
                        certTask = new ClientCertificateTask(keyTypeArray,
                            certRequest.getAuthorities());
                    }
                    catch (IOException ie)
                    {
                        if (Debug.isOn(stringTable[2]))
                        {

                            Debug.print(Debug.category, ie.toString());
                            ie.printStackTrace();
                        }
                    }
                    if (certTask != null)
                    {
                        pendingTasks.put(stringTable[74],
                                         certTask);
                    }
                }
                else
                {
                    // No socket is passed to chooseClientAlias.
                    alias = keyManager.chooseClientAlias(
                        keyTypeArray, certRequest.getAuthorities(), null);
                }
            }
            if (!asyncTasks)
            {
                if (alias != null)
                {
                    X509Certificate[] certs = keyManager
                            .getCertificateChain(alias);

                    // A chain is used only if it is non-empty and its leaf has a public key. The
                    // private key is kept on the session, and its non-null value later triggers
                    // CertificateVerify.
                    if (certs != null && certs.length != 0
                            && certs[0].getPublicKey() != null)
                    {
                        certificateMessage = new HandshakeMessage.CertificateMessage(certs);
                        key = keyManager.getPrivateKey(alias);
                        session.setPrivateKey(key);
                        session.setLocalCertificates(certs);
                    }
                }

                // without a usable certificate an empty chain is sent,
                // or a warning on older protocol versions
                if (certificateMessage == null)
                {
                    if (protocolVersion.code >= ProtocolVersion.SSL_3_0.code)
                    {
                        certificateMessage = new HandshakeMessage.CertificateMessage(
                            new X509Certificate[0]);
                    }
                    else
                    {
                        context.sendAlert((byte) 41);
                    }
                }

                if (certificateMessage != null)
                {
                    if (debugStream != null && Debug.isOn(stringTable[0]))
                    {
                        certificateMessage.print(System.out);
                    }
                    certificateMessage.write(output);
                }
            }
        }

        HandshakeMessage keyExchangeMessage;

        // The PreMasterSecretTask constructor runs now and reads the current key fields. For RSA
        // it builds the key exchange message, and for static ECDH it makes the client pair.
        // Nothing is written until runHandshake reaches state 14.
        if (asyncTasks)
        {
            PreMasterSecretTask masterTask = new PreMasterSecretTask();

            pendingTasks.put(stringTable[72],
                             masterTask);

            state = 14;

            if (Debug.isOn(stringTable[2]))
            {
                Debug
                        .println(Debug.category,
                                 stringTable[77]);
            }

            return;
        }
        else
        {
            switch (keyExchange)
            {
            case K_RSA_FIPS:
            case K_RSA_EXPORT:
            case K_RSA:
                PublicKey ephemeral = null;

                if (serverPublicKey == null)
                {
                    throw new SSLProtocolException(stringTable[85]);
                }

                // RSA and RSA_FIPS encrypt to the temporary key when a ServerKeyExchange arrived,
                // otherwise to the certificate key. RSA_EXPORT uses the certificate key directly
                // only if it is RSA of at most 512 bits, else the temporary key is required. A
                // 1024-bit certificate key with no temporary key ends in a protocol exception.
                if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA
                        || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS)
                {
                    ephemeral = serverKeyExchangeSeen ? ephemeralPublicKey
                            : serverPublicKey;
                }
                else
                {

                    if (serverPublicKey instanceof RSAPublicKey
                            && CryptoSupport.keySize(serverPublicKey) <= 512)
                    {
                        ephemeral = serverPublicKey;
                    }
                    else if (ephemeralPublicKey != null)
                    {
                        ephemeral = ephemeralPublicKey;
                    }
                    else
                    {
                        throw new SSLProtocolException(stringTable[81]);
                    }
                }
                keyExchangeMessage = new RsaKeyExchange(protocolVersion,
                    negotiatedVersion, sslContext.getRandom(), ephemeral);
                break;
            case K_DH_ANON:
            case K_DHE_RSA:
            case K_DHE_DSS:
                // A missing pair means no ServerKeyExchange was handled for a suite that needs
                // one.
                if (dhKeys == null)
                {
                    throw new SSLProtocolException(stringTable[78]);
                }
                keyExchangeMessage = new DhKeyExchange(dhKeys.getPublic());
                break;
            case K_ECDH_ANON:
            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
                if (ecdhKeys == null)
                {
                    throw new SSLProtocolException(stringTable[86]);
                }
                keyExchangeMessage = new EcdhKeyExchange(ecdhKeys.getPublic());
                break;
            // Static ECDH takes the curve from the server's certificate key, which must be an EC
            // key. The client pair is made here because no ServerKeyExchange supplies a curve.
            case K_ECDH_ECDSA:
            case K_ECDH_RSA:
                if (serverPublicKey == null)
                {
                    throw new SSLProtocolException(stringTable[85]);
                }
                if (!(serverPublicKey instanceof ECPublicKey))
                {
                    throw new SSLProtocolException(stringTable[83]);
                }
                ECParameterSpec ecParams = ((ECPublicKey) serverPublicKey)
                        .getParams();

                ecdhKeys = new EcdhKeyPair(ecParams, sslContext.getRandom());
                keyExchangeMessage = new EcdhKeyExchange(ecdhKeys.getPublic());
                break;
            case K_DH_RSA:
            case K_DH_DSS:
                keyExchangeMessage = new DhKeyExchange(); // No message for keyExchange
                break;
            default:
                throw new RuntimeException(stringTable[71]
                                               + keyExchange);
            }
        }

        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            keyExchangeMessage.print(System.out);
        }
        // The certificate and key exchange are finished and flushed before keys are computed, so
        // they reach the server in order even if derivation fails.
        keyExchangeMessage.write(output);
        output.finish();
        output.flush();

        SecretKey preMaster = null;

        // The premaster secret comes from the RSA message's own secret, from DH with the server's
        // public value, from ECDH with the server's temporary point, or from ECDH with the
        // certificate key for static ECDH.
        switch (keyExchange)
        {
        case K_RSA_FIPS:
        case K_RSA_EXPORT:
        case K_RSA:
            preMaster = ((RsaKeyExchange) keyExchangeMessage).preMasterSecret;
            break;
        case K_DH_ANON:
        case K_DHE_RSA:
        case K_DHE_DSS:
            preMaster = dhKeys.deriveSecret(dhServerPublic, true);
            break;
        case K_ECDH_ANON:
        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
            preMaster = ecdhKeys.deriveSecret(ephemeralPublicKey);
            break;
        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            preMaster = ecdhKeys.deriveSecret(serverPublicKey);
            break;
        default:
            throw new IOException(stringTable[88]
                                      + keyExchange);
        }

        // The master secret and keys must exist before CertificateVerify and Finished, which both
        // use the session's master secret.
        calculateKeys(preMaster, null);

        // CertificateVerify is sent only when inline mode picked a private key. On TLS 1.2 a
        // scheme matching the key's algorithm is chosen from the supported ones, and its name is
        // set on the handshake hash before signing. Without a key, the TLS 1.2 signature algorithm
        // is cleared instead.
        if (key != null)
        {
            HandshakeMessage.CertificateVerify cv = null;

            try
            {
                SignatureScheme scheme = null;

                if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
                {
                    scheme = SignatureScheme.select(getSupportedSchemes(), key
                        .getAlgorithm(), key);

                    if (scheme == null)
                    {
                        throw new SSLHandshakeException(
                            stringTable[84]);
                    }

                    String algName = SignatureScheme.toName(scheme);

                    if (algName == null || algName.length() == 0)
                    {
                        throw new SSLHandshakeException(
                            stringTable[80]);
                    }

                    handshakeHash.setSignatureAlgorithm(algName);
                }

                cv = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash, key,
                    session.getMasterSecret(), sslContext.getRandom(),
                    scheme);
            }
            catch (GeneralSecurityException ge)
            {
                // A signing error draws alert 40, handshake_failure, with the exception as cause.
                context.fatalAlert((byte) 40,
                              stringTable[69],
                              ge);
                cv = null;
            }
            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                cv.print(System.out);
            }
            cv.write(output);
            output.finish();
        }
        else if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
        {
            handshakeHash.setSignatureAlgorithm(null);
        }
        // The client Finished follows everything above in the same call.
        sendFinished(false);
    }

    /**
     * Checks the server's Finished against the handshake hash and master secret, and stores the
     * server's verify data on the engine whatever the result. For a resumed session the server
     * finishes first, so the client hashes that message and sends its own Finished. A full
     * handshake caches the session if it is still valid.
     */
    private void handleFinished(HandshakeMessage.FinishedMessage finished) throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            finished.print(System.out);
        }
        // The value 2 passed here and the 1 in sendFinished select which side's Finished is
        // computed.
        boolean verifyPassed = finished.verify(handshakeHash, 2,
            session.getMasterSecret());
        context.setPeerVerifyData(finished.getVerifyData());

        if (!verifyPassed)
        {
            context.fatalAlertWithMessage((byte) 47,
                          stringTable[62]);
        }

        if (resumed)
        {
            // The server's Finished must be in the hash before the client's Finished is computed.
            input.updateHash();
            sendFinished(true);
            state = 20;
        }

        session.setLastAccessed(System.currentTimeMillis());

        if (!resumed)
        {
            if (session.isValid())
            {
                if (debugStream != null
                        && Debug.isOn(stringTable[15]))
                {
                    System.out.println(stringTable[63]);
                }
                ClientSessionContext sessionContext = (ClientSessionContext) sslContext
                        .engineGetClientSessionContext();

                sessionContext.putSession(session);
            }
            else if (debugStream != null
                    && Debug.isOn(stringTable[15]))
            {
                System.out.println(stringTable[61] +
                    session);
            }
        }
    }

    /**
     * Computes the client Finished over the current hash and stores its verify data on the engine
     * for a later renegotiation_info extension. currentStep 19 then leaves only the server's
     * Finished acceptable.
     */
    private void sendFinished(boolean clientFinished) throws IOException
    {
        HandshakeMessage.FinishedMessage finished = new HandshakeMessage.FinishedMessage(protocolVersion,
                                                 handshakeHash, 1,
                                                 session.getMasterSecret(),
                                                 cipherSuite);
        context.setLocalVerifyData(finished.getVerifyData());
        writeFinished(finished, clientFinished);
        currentStep = 19;
    }

    /**
     * Builds the ClientHello. It looks up a cached session by peer host and port and drops it if
     * it is invalid or its suite or version is unsupported. A surviving session is offered for
     * resumption. Without new sessions only its suite is offered. The SCSV is removed when
     * renegotiating, at least one supported suite is required, the list may be sorted, and
     * renegotiation_info is added.
     */
    @Override
    HandshakeMessage createHandshake() throws SSLException
    {
        // NULL_SESSION's ID is sent when nothing is resumed.
        SessionId sessionId = SSLSessionImpl.NULL_SESSION.getSessionId();
        CipherSuiteList cipherSuites = getCipherSuiteList();

        negotiatedVersion = protocolVersion;
        ClientSessionContext sessionContext = (ClientSessionContext) sslContext
                .engineGetClientSessionContext();

        session = sessionContext.getSession(context.getPeerHost(), context.getPeerPort());

        if (debugStream != null && Debug.isOn(stringTable[15]))
        {
            if (session != null)
            {
                System.out.println(stringTable[57]
                    + session
                    + (session.isValid() ? "" : stringTable[52]));
            }
            else
            {
                System.out.println(stringTable[58]);
            }
        }

        if (session != null)
        {
            if (!debugPrinted)
            {
                if (renegotiating)
                {
                    try
                    {
                        peerCertificates = (X509Certificate[]) session
                            .getPeerCertificates();
                    }
                    catch (SSLPeerUnverifiedException p)
                    {
                        // peer certificates stay unset
                    }
                }
            }

            // An invalid cached session is dropped before the suite and version checks.
            if (!session.isValid())
            {
                session = null;
            }
        }

        if (session != null)
        {
            CipherSuite sessionSuite = session.getSuite();
            ProtocolVersion sessionVersion = session.getProtocolVersion();

            if (!isSupported(sessionSuite))
            {
                if (debugStream != null
                        && Debug.isOn(stringTable[15]))
                {
                    System.out.println(stringTable[55]);
                }
                session = null;
            }

            // The session != null test skips the version check once the suite check has already
            // dropped the session.
            if (session != null && !isSupported(sessionVersion))
            {
                if (debugStream != null
                        && Debug.isOn(stringTable[15]))
                {
                    System.out.println(stringTable[53]);
                }
                session = null;
            }

            if (session != null)
            {
                if (debugStream != null
                        && (Debug.isOn(stringTable[0]) || Debug
                            .isOn(stringTable[15])))
                {
                    System.out.println(stringTable[50]
                        + session);
                }

                // Resumption is offered with the cached ID, and the hello and the engine both
                // switch to the cached session's version.
                sessionId = session.getSessionId();
                negotiatedVersion = sessionVersion;
                setProtocolVersion(sessionVersion);
            }

            // without new sessions only the cached session's suite is offered
            if (!allowNewSession)
            {
                // The suite was read before the session could be dropped, but a null session here
                // stops the handshake. For a cached suite X on a first handshake with the SCSV
                // enabled, the list becomes [X, SCSV].
                if (session == null)
                {
                    throw new SSLException(stringTable[56]);
                }
                ArrayList<CipherSuite> sessionSuites = new ArrayList<CipherSuite>(2);
                sessionSuites.add(sessionSuite);
                if (!renegotiating
                        && cipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE))
                {
                    sessionSuites.add(CipherSuite.RENEGOTIATION_SUITE);
                }
                cipherSuites = new CipherSuiteList(sessionSuites);
            }
        }

        // This also covers the case where no cached session was found at all.
        if (session == null && !allowNewSession)
        {
            throw new SSLHandshakeException(stringTable[54]);
        }

        // During renegotiation the renegotiation_info extension is sent instead, so the SCSV is
        // removed. The copy keeps the other suites in their order.
        if (renegotiating
                && cipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE))
        {
            ArrayList<CipherSuite> withoutScsv = new ArrayList<CipherSuite>(cipherSuites.size() - 1);
            // make a copy of the list without the SCSV
            for (CipherSuite suite : cipherSuites.getSuites())
            {
                if (suite != CipherSuite.RENEGOTIATION_SUITE)
                {
                    withoutScsv.add(suite);
                }
            }
            cipherSuites = new CipherSuiteList(withoutScsv);
        }

        // The ClientHello needs at least one suite that passes isSupported, or the handshake
        // stops.
        boolean anySupported = false;

        for (CipherSuite suite : cipherSuites.getSuites())
        {
            if (isSupported(suite))
            {
                anySupported = true;
                break;
            }
        }

        if (!anySupported)
        {
            throw new SSLHandshakeException(stringTable[51]);
        }

        // Preference modes 1 and 2 sort the list before it is sent.
        if (CipherSuitePreference.mode == 1
                || CipherSuitePreference.mode == 2)
        {
            cipherSuites.sort();
        }

        HandshakeMessage.ClientHello message = new HandshakeMessage.ClientHello(
            sslContext.getRandom(), negotiatedVersion, sessionId,
            cipherSuites);

        // the extensions offered, for the checks of the server's reply
        helloExtensions = message.extensions;

        // The client random is kept for verifying ServerKeyExchange signatures and for key
        // derivation.
        clientRandom = message.random;

        // A renegotiation carries the previous local Finished data. A first handshake adds an
        // empty extension only when the SCSV is not in the list, since the SCSV already signals
        // the same support.
        if (renegotiating)
        {
            message.extensions.add(new RenegotiationInfoExtension(context
                .getLocalVerifyData()));
        }
        else if (!cipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE))
        {
            message.extensions.add(RenegotiationInfoExtension.EMPTY);
        }

        return message;
    }

    /**
     * Any alert received during the handshake is logged by name and ends the handshake with an
     * SSLProtocolException.
     */
    @Override
    void handleAlert(byte description) throws SSLProtocolException
    {
        String name = AlertDescription.describe(description);

        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            System.out.println(stringTable[64] + name);
        }

        throw new SSLProtocolException(stringTable[65]
                                           + name);
    }

    /**
     * Inline validation of the server chain: it must be non-empty, pass the TLS 1.2 signature
     * check and be accepted by the trust manager. Then the certificate hash is stored or compared,
     * and the chain is recorded on the session.
     */
    private void handleServerCertificate(HandshakeMessage.CertificateMessage certMessage)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            certMessage.print(System.out);
        }

        X509Certificate[] certs = certMessage.getCertificates();

        if (certs.length == 0)
        {
            context.fatalAlertWithMessage((byte) 42,
                          stringTable[29]);
        }

        // check the certificates' signature algorithms
        if (protocolVersion.code == ProtocolVersion.TLS_1_2_CODE)
        {
            if (!checkSigAlgorithms(certs))
            {
                context.fatalAlertWithMessage((byte) 42,
                              stringTable[39]);
            }
        }

        X509TrustManager tm = sslContext.getTrustManager();

        // The keyType of EXPORT is RSA unless a server key exchange was seen
        try
        {
            String keyType = keyExchange.name;

            if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT && !serverKeyExchangeSeen)
            {
                keyType = CipherSuite.KeyExchangeAlgorithm.K_RSA.name;
            }

            String sniHostname = context.getSniHostname();

            // Each branch passes a copy of the array, so changes the trust manager makes to it do
            // not reach the chain stored on the session.
            if (tm instanceof ConfigurableTrustManager)
            {
                ((ConfigurableTrustManager) tm).checkServerTrusted(
                    certs.clone(), keyType);
            }
            else if (sniHostname == null)
            {
                tm.checkServerTrusted(certs != null ?
                    certs.clone() :
                    certs,
                    keyType);
            }
            else
            {
                tm.checkServerTrusted(certs.clone(), keyType);
            }
        }
        catch (CertificateException e)
        {
            // A trust failure is mapped to an alert by its message text. If it contains either of
            // two table entries it draws alert 45, certificate_expired. If it contains a third it
            // draws 44, certificate_revoked. Anything else draws 46, certificate_unknown. A null
            // message goes straight to 46.
            String errorType = e.getMessage();
            if (errorType != null)
            {
                if (errorType.contains(stringTable[48])
                        || errorType.contains(stringTable[49]))
                {
                    context.fatalAlertWithCause((byte) 45, e);
                }
                if (errorType.contains(stringTable[47]))
                {
                    context.fatalAlertWithCause((byte) 44, e);
                }
            }
            context.fatalAlertWithCause((byte) 46, e);
        }

        // This is the same hash rule as the task path. It relies on certs being non-empty, which
        // the alert above ensures.
        if (checkCertHash)
        {
            MessageDigest digest = CryptoSupport.getDigest();
            byte[] certHash = null;

            try
            {
                certHash = digest.digest(certs[0].getEncoded());
            }
            catch (CertificateEncodingException cee)
            {
                context.fatalAlertWithMessage((byte) 40,
                              stringTable[31]);
            }
            if (renegotiating)
            {
                if (context.getPeerCertificateHash() == null
                        || !MessageDigest.isEqual(
                            context.getPeerCertificateHash(), certHash))
                {
                    context.fatalAlertWithMessage((byte) 40,
                                  stringTable[25]);
                }
            }
            else
            {
                context.setPeerCertificateHash(certHash);
            }
        }

        session.setPeerCertificates(certs);
    }

    /**
     * Returns true only when renegotiation_info is present with zero-length verify data, and false
     * when it is absent. Non-empty data on a first handshake draws alert 40.
     */
    private boolean checkServerHelloExtensions(HandshakeMessage.ServerHello hello)
            throws IOException
    {
        boolean secure = false;
        RenegotiationInfoExtension ext = (RenegotiationInfoExtension) hello.extensions
            .get(ExtensionType.RENEGOTIATION_INFO);
        if (ext == null)
        {
            return secure;
        }
        else if (ext.verifyLength == 0)
        {
            secure = true;
        }
        else
        {
            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                System.out.println(stringTable[68]);
            }
            context.fatalAlertWithMessage((byte) 40,
                          stringTable[68]);
        }

        return secure;
    }

    /**
     * Drives the task-mode flight. State 14 waits for the tasks and writes the certificate and key
     * exchange. State 16 writes CertificateVerify. State 15 writes Finished once the premaster
     * task is done. State 19 waits on the session key task. State 20 reports OK, and any other
     * state asks for more input.
     */
    @Override
    ProtoSSLEngineResult.Status runHandshake()
            throws IOException
    {
        switch (state)
        {

        case 14:
            // All five task keys must pass hasTask before anything is written. Each failure
            // returns HS_NEED_TASK so the engine runs the delegated tasks and calls again.
            if (!hasTask(stringTable[35]))
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            if (!hasTask(stringTable[59]))
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            if (!hasTask(stringTable[70]))
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            if (!hasTask(stringTable[74]))
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            if (!hasTask(stringTable[75]))
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            HandshakeMessage.CertificateMessage certMessage = null;

            // A null chain from the task gives an empty Certificate message on SSL 3.0 and later,
            // or alert 41 on older versions.
            if (certRequest != null)
            {
                X509Certificate[] certs = ((ClientCertificateTask)
                        pendingTasks.get(stringTable[74])).getCertificateChain();

                if (certs != null)
                {
                    certMessage = new HandshakeMessage.CertificateMessage(certs);
                    session.setLocalCertificates(certs);
                }
                else if (protocolVersion.code >= ProtocolVersion.SSL_3_0.code)
                {
                    certMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
                }
                else
                {
                    context.sendAlert((byte) 41);
                }
            }
            HandshakeMessage keyExchangeMessage = null;

            // The RSA message was built by the PreMasterSecretTask constructor. The DH and ECDH
            // messages are built from pairs made by the key generation tasks or, for static ECDH,
            // by that constructor.
            if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT)
            {
                PreMasterSecretTask masterTask = (PreMasterSecretTask)
                        pendingTasks.get(stringTable[72]);
                keyExchangeMessage = masterTask.getKeyExchange();
            }
            else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DHE_RSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DHE_DSS
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON)
            {
                keyExchangeMessage = new DhKeyExchange(dhKeys.getPublic());
            }
            else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_RSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_DSS)
            {
                keyExchangeMessage = new DhKeyExchange(); // No message for keyExchange
            }
            else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDHE_ECDSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDHE_RSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
            {
                keyExchangeMessage = new EcdhKeyExchange(ecdhKeys.getPublic());
            }
            else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ECDSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_RSA)
            {
                keyExchangeMessage = new EcdhKeyExchange(ecdhKeys.getPublic());
            }
            else
            {
                throw new RuntimeException(stringTable[71]
                                               + keyExchange);
            }

            if (certMessage != null)
            {
                if (debugStream != null && Debug.isOn(stringTable[0]))
                {
                    certMessage.print(System.out);
                }
                certMessage.write(output);
            }

            if (debugStream != null && Debug.isOn(stringTable[0]))
            {
                keyExchangeMessage.print(System.out);
            }
            keyExchangeMessage.write(output);
            output.finish();
            output.flush();

            // HS_NEED_WRAP lets the engine send these messages before CertificateVerify is built.
            state = 16;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

        case 16:
            ClientCertificateTask certTask = (ClientCertificateTask) pendingTasks
                .get(stringTable[74]);

            if (certTask != null)
            {
                PrivateKey key = certTask.getPrivateKey();

                if (key != null)
                {
                    HandshakeMessage.CertificateVerify cv = null;

                    try
                    {
                        // No signature scheme is passed in task mode.
                        cv = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash,
                            key, session.getMasterSecret(), sslContext.getRandom(), null);
                    }
                    catch (GeneralSecurityException ge)
                    {
                        if (Debug.isOn(stringTable[2]))
                        {
                            Debug.print(Debug.category, ge.toString());
                            ge.printStackTrace();
                        }
                        context.fatalAlert((byte) 40,
                                      stringTable[69], ge);
                        cv = null;
                    }

                    if (debugStream != null && Debug.isOn(stringTable[0]))
                    {
                        cv.print(System.out);
                    }

                    cv.write(output);
                    output.finish();
                    output.flush();

                    // After CertificateVerify, HS_NEED_WRAP sends it before Finished in the next
                    // call.
                    state = 15;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
            }
            // With no certificate task or no private key there is no break, so control falls
            // through into case 15 within this same call.
            state = 15;

        case 15:
            PreMasterSecretTask masterTask = (PreMasterSecretTask)
                    pendingTasks.get(stringTable[72]);

            // Finished uses the master secret, so it is sent only after the premaster task has
            // derived the keys.
            switch (masterTask.getStatus())
            {
            case 0: // pending
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;

            case 1: // done
                sendFinished(false);
                state = 20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

            case 2: // failed
                throw new SSLException(stringTable[73]);

            default:
                break;
            }

            break;

        // A resumed handshake sits in state 19 until the server's Finished arrives, after first
        // waiting on the session key task below.
        case 19:
            break;

        case 20:
            return ProtoSSLEngineResult.Status.OK;

        default:
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        // a pending session key task still has to run
        DelegatedTask resumeSessionTask = (DelegatedTask) pendingTasks
            .get(stringTable[6]);

        if (resumeSessionTask != null)
        {
            if (resumeSessionTask.getStatus() == 0)
            {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /**
     * Reports what the engine should do next. A closed handshake asks for input and any pending
     * task asks for a task run. Otherwise the state decides: -1, 14, 15 and 16 need a wrap, 19
     * needs an unwrap, and 20 is finished.
     */
    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus()
    {
        ProtoSSLEngineResult.Status result;

        if (isClosed())
        {
            result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        else if (getPendingTask() != null)
        {
            result = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        else
        {
            switch (state)
            {
            case -1: // initial state
            case 14:
            case 15:
            case 16:
                result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 19:
                result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;

            case 20:
                result = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;

            default:
                result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }

        if (Debug.isOn(stringTable[2]))
        {
            Debug.println(
                Debug.category,
                ((stringTable[67]) + result + stringTable[66] + getStateName(state)));
        }
        return result;
    }

    /**
     * On TLS 1.2, each server certificate's signature algorithm name must equal, ignoring case,
     * the algorithm name of some scheme in the client's signature_algorithms extension. With no
     * extensions, no such extension or a null list, every chain passes. One unmatched certificate
     * makes it return false.
     */
    private boolean checkSigAlgorithms(X509Certificate[] certificates)
    {
        if (debugStream != null && Debug.isOn(stringTable[0]))
        {
            debugStream.println(stringTable[42]);
        }

        if (helloExtensions != null && !helloExtensions.list().isEmpty())
        {
            SignatureAlgorithmsExtension extension = (SignatureAlgorithmsExtension) helloExtensions
                .get(ExtensionType.SIGNATURE_ALGORITHMS);

            if (extension == null)
            {
                return true;
            }

            Collection<SignatureScheme> algorithms = extension.getAlgorithms();

            if (algorithms == null)
            {
                return true;
            }

            for (int index = 0; index < certificates.length; index++)
            {
                String sigAlgName = certificates[index].getSigAlgName();
                boolean found = false;

                for (SignatureScheme scheme : algorithms)
                {
                    if (scheme.getAlgorithmName().equalsIgnoreCase(sigAlgName))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    if (debugStream != null && Debug.isOn(stringTable[0]))
                    {
                        debugStream.println(stringTable[44]);
                        debugStream.println(stringTable[41] + sigAlgName
                            + stringTable[43]);
                    }
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Delegated task that finishes the key exchange off the engine thread. It reads and writes the
     * outer handshake's key fields, so its constructor must run after ServerKeyExchange handling
     * and before runHandshake needs its message.
     */
    class PreMasterSecretTask extends DelegatedTask implements Runnable
    {
        HandshakeMessage keyExchangeMessage;

        static final String tag;

        private static final String[] stringTable;

        static
        {
            tag = decode("");

            String[] table = new String[2];
            table[0] = decode("");
            table[1] = decode("");
            stringTable = table;
        }

        /**
         * XORs each char with one of five keys chosen by its position modulo 5, then interns the
         * result.
         */
        private static String decode(String text)
        {
            char[] chars = text.toCharArray();
            int index = 0;

            while (index < chars.length)
            {
                int key;

                switch (index % 5)
                {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 4;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            return new String(chars).intern();
        }

        PreMasterSecretTask() throws IOException
        {

            // serverKeyExchangeSeen is read once here, so the RSA target key is fixed at
            // construction. The message is built against enabledProtocols.maxVersion rather than
            // negotiatedVersion.
            if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT)
            {
                PublicKey ephemeral = serverKeyExchangeSeen ? ephemeralPublicKey
                        : serverPublicKey;

                keyExchangeMessage = new RsaKeyExchange(protocolVersion,
                    enabledProtocols.maxVersion, sslContext.getRandom(),
                    ephemeral);
            }
            else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ECDSA
                    || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_RSA)
            {
                // Static ECDH gets its client pair now on the certificate key's curve, which
                // runHandshake later needs for the key exchange message.
                ecdhKeys = new EcdhKeyPair(((ECPublicKey) serverPublicKey)
                    .getParams(), sslContext.getRandom());
            }
        }

        HandshakeMessage getKeyExchange()
        {
            return keyExchangeMessage;
        }

        @Override
        public void run()
        {
            // Only status 0 does work, so a repeated run leaves the result alone.
            if (status == 0)
            {
                SecretKey preMaster = null;

                // A message present means RSA, whose secret was made when the message was built.
                // Otherwise an existing ECDH pair selects ECDH, and DH is used as the last choice.
                if (keyExchangeMessage != null)
                {
                    preMaster = ((RsaKeyExchange) keyExchangeMessage).preMasterSecret;
                }
                else
                {
                    try
                    {
                        if (ecdhKeys != null)
                        {
                            preMaster = ecdhKeys.deriveSecret(serverKeyExchangeSeen
                                ? ephemeralPublicKey : serverPublicKey);
                        }
                        else
                        {
                            preMaster = dhKeys
                                .deriveSecret(dhServerPublic, true);
                        }
                    }
                    catch (IOException ie)
                    {
                        // Failure keeps the original message and cause, and status 2 makes
                        // runHandshake throw.
                        failure = (IOException) (new IOException(
                            ie.getMessage())).initCause(ie);

                        status = 2;

                        if (debugStream != null
                                && Debug.isOn(stringTable[0]))
                        {
                            Debug.print(Debug.category,
                                        stringTable[1]);
                        }
                    }
                }

                // Keys are derived and status 1 is set only when a secret was produced, so a
                // failed derivation stays at status 2.
                if (preMaster != null)
                {
                    calculateKeys(preMaster, null);
                    status = 1;
                }
            }
        }
    }

    /**
     * Deferred trust check of the server chain. The auth type is worked out when the task runs,
     * unless setAuthType supplied one, so serverKeyExchangeSeen at run time decides the RSA_EXPORT
     * case. A failure sends an alert chosen from the message text and records status 2.
     */
    class CertificateValidationTask extends DelegatedTask implements Runnable
    {
        private String authType;

        private X509Certificate[] certificates;

        static final String logPrefix;

        static final String logSuffix;

        private static final String[] stringTable;

        static
        {
            logPrefix = decode("");
            logSuffix = decode("");

            String[] table = new String[4];
            table[0] = decode("");
            table[1] = decode("");
            table[2] = decode("");
            table[3] = decode("");
            stringTable = table;
        }

        /**
         * Same position-modulo-5 XOR decoding as the other inner classes, with its own five keys.
         */
        private static String decode(String text)
        {
            char[] chars = text.toCharArray();
            int index = 0;

            while (index < chars.length)
            {
                int key;

                switch (index % 5)
                {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 49;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            return new String(chars).intern();
        }

        CertificateValidationTask(X509Certificate[] certificates)
        {
            this.certificates = certificates;
        }

        void setAuthType(String authType)
        {
            this.authType = authType;
        }

        @Override
        public void run()
        {
            if (status == 0)
            {
                X509TrustManager tm = sslContext.getTrustManager();

                // RSA_EXPORT without a ServerKeyExchange is checked as plain RSA, and every other
                // case uses the key exchange name.
                if (authType == null)
                {
                    if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT && !serverKeyExchangeSeen)
                    {
                        authType = CipherSuite.KeyExchangeAlgorithm.K_RSA.name;
                    }
                    else
                    {

                        authType = keyExchange.name;
                    }
                }

                try
                {
                    tm.checkServerTrusted(certificates, authType);
                }
                catch (CertificateException e)
                {
                    if (Debug.isOn(stringTable[2]))
                    {
                        Debug.print(Debug.category, e.toString());
                        e.printStackTrace();
                    }
                    // Alerts follow the same message-text rule as handleServerCertificate. An
                    // IOException from sending the alert is only logged, so the failure is still
                    // recorded below.
                    try
                    {
                        String errorType = e.getMessage();
                        if (errorType != null)
                        {
                            if (errorType.contains(
                                stringTable[0])
                                    || errorType.contains(
                                        stringTable[1]))
                            {
                                context.fatalAlertWithCause(
                                    (byte) 45, e);
                            }
                            if (errorType.contains(
                                stringTable[3]))
                            {
                                context.fatalAlertWithCause(
                                    (byte) 44, e);
                            }
                        }

                        context.fatalAlertWithCause((byte) 46, e);
                    }
                    catch (IOException ie)
                    {
                        if (Debug.isOn(stringTable[2]))
                        {
                            Debug.print(Debug.category, ie.toString());
                            ie.printStackTrace();
                        }
                    }

                    failure = (IOException) (new IOException(e.getMessage()))
                        .initCause(e);
                    status = 2;
                    return;
                }
                status = 1;
            }
        }
    }

    /**
     * Deferred choice of a client certificate. It asks the key manager for an alias, loads the
     * chain and private key, and stores the key on the session. It finishes with status 1 even
     * when no alias is found, leaving a null chain that runHandshake turns into an empty
     * certificate message.
     */
    class ClientCertificateTask extends DelegatedTask implements Runnable
    {
        private X509Certificate[] certificates;

        private PrivateKey privateKey;

        private String[] keyTypes;

        private X500Principal[] issuers;

        static final String tag;

        private boolean preferredMatch;

        private String sigAlgName;

        private static final String[] stringTable;

        static
        {
            tag = decode("");

            String[] table = new String[4];
            table[0] = decode("");
            table[1] = decode("");
            table[2] = decode("");
            table[3] = decode("");
            stringTable = table;
        }

        /**
         * Same position-modulo-5 XOR decoding with this class's own five keys.
         */
        private static String decode(String text)
        {
            char[] chars = text.toCharArray();
            int index = 0;

            while (index < chars.length)
            {
                int key;

                switch (index % 5)
                {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 95;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            return new String(chars).intern();
        }

        ClientCertificateTask(String[] keyTypes, X500Principal[] issuers)
        {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        @Override
        public void run()
        {
            if (status == 0)
            {
                X509ExtendedKeyManager keyManager = sslContext
                        .getKeyManager();

                String alias = keyManager.chooseClientAlias(keyTypes, issuers,
                    null);

                if (alias != null)
                {
                    certificates = keyManager.getCertificateChain(alias);
                    PublicKey key = certificates[0].getPublicKey();

                    if (key instanceof ECPublicKey)
                    {
                        if (!EcUtil.isSupported(EcUtil
                            .toCurve(((ECPublicKey) key).getParams())))
                        {
                            // the result of the curve check is not used
                        }

                        // The leaf's signature algorithm name is upper-cased before the contains
                        // checks below.
                        sigAlgName = certificates[0].getSigAlgName().toUpperCase();

                        // Walks the requested types until it finds type 64 with a name containing
                        // table entry 1. Along the way, type 66 with entry 1, or type 65 with
                        // entry 3, sets preferredMatch and stops the walk.
                        for (int index = 0; index < certRequest.certificateTypes.length
                                && (certRequest.certificateTypes[index] != 64
                                    || !sigAlgName.contains(stringTable[1])); index++)
                        {
                            if (certRequest.certificateTypes[index] == 66
                                    && sigAlgName
                                        .contains(stringTable[1]))
                            {
                                preferredMatch = true;
                                break;
                            }
                            if (certRequest.certificateTypes[index] == 65
                                    && sigAlgName
                                        .contains(stringTable[3]))
                            {
                                preferredMatch = true;
                                break;
                            }
                        }

                        if (preferredMatch && debugStream != null
                                && Debug.isOn(stringTable[0]))
                        {
                            System.out.println(stringTable[2]);
                        }
                    }
                    privateKey = keyManager.getPrivateKey(alias);
                    // The private key is stored on the session even if it is null.
                    session.setPrivateKey(privateKey);
                }
                status = 1;
            }
        }

        public PrivateKey getPrivateKey()
        {
            return privateKey;
        }

        public X509Certificate[] getCertificateChain()
        {
            return certificates;
        }

        public boolean isPreferredMatch()
        {
            return preferredMatch;
        }

    }

    /**
     * Makes the client ECDH pair on the server's curve off the engine thread, storing it in the
     * outer ecdhKeys for runHandshake and PreMasterSecretTask.
     */
    class EcKeyGenTask extends DelegatedTask implements Runnable
    {
        ECParameterSpec ecParams;

        SecureRandom random;

        boolean generated;

        static final String keyAlgName;

        static
        {
            // keyAlgName is built with this class's five-key XOR cycle.
            char[] chars = "".toCharArray();
            int index = 0;

            while (index < chars.length)
            {
                int key;

                switch (index % 5)
                {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 5;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            keyAlgName = new String(chars).intern();
        }

        EcKeyGenTask(ECParameterSpec ecParams, SecureRandom random)
        {
            this.ecParams = ecParams;
            this.random = random;
        }

        @Override
        public void run()
        {

            // Only status 0 generates a pair, so the pair is created at most once per task.
            if (status == 0)
            {
                ecdhKeys = new EcdhKeyPair(ecParams, random);
                status = 1;
            }
        }

    }

    /**
     * Makes the client DH pair from the server's p and g off the engine thread, storing it in the
     * outer dhKeys.
     */
    class DhKeyGenTask extends DelegatedTask implements Runnable
    {
        BigInteger dhParamP;

        BigInteger dhParamG;

        boolean generated;

        static final String keyAlgName;

        static
        {
            char[] chars = "".toCharArray();
            int index = 0;

            while (index < chars.length)
            {
                int key;

                switch (index % 5)
                {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 95;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            keyAlgName = new String(chars).intern();
        }

        DhKeyGenTask(BigInteger p, BigInteger g)
        {
            dhParamP = p;
            dhParamG = g;
        }

        @Override
        public void run()
        {

            if (status == 0)
            {
                // The random source is fetched from the context when the task runs, not when it is
                // built.
                dhKeys = new DhKeyPair(dhParamP, dhParamG,
                                       sslContext.getRandom());
                status = 1;
            }
        }

    }

    /**
     * Pre-step for decodeString. Arrays of two or more chars come back unchanged, a single char is
     * XORed with 0x29, and an empty array is returned as is. The array comes fresh from
     * toCharArray, so the literal itself is never changed.
     */
    private static char[] toXorChars(String text)
    {
        char[] chars = text.toCharArray();

        if (chars.length >= 2)
        {
            return chars;
        }
        if (chars.length != 0)
        {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * XORs the array in place, with the key chosen by position modulo 5. For example, index 7
     * gives 7 % 5 = 2, so key 28, and index 9 gives 4, so key 41. The interned result means equal
     * texts share one String instance.
     */
    private static String decodeString(char[] chars)
    {
        int index = 0;

        while (index < chars.length)
        {
            int key;

            switch (index % 5)
            {
            case 0:
                key = 85;
                break;
            case 1:
                key = 18;
                break;
            case 2:
                key = 28;
                break;
            case 3:
                key = 25;
                break;
            default:
                key = 41;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }

        return new String(chars).intern();
    }
}
