/*
 * Runs the server side of the handshake on an engine. handleMessage checks each client message
 * against the previous one and dispatches it, and clientHello answers with the whole server flight
 * at once. The later handlers complete key agreement and verification. The chosen cipher suite
 * decides which key material trySetCipherSuite gathers into the shared fields (certificate chain,
 * private key, signature scheme, DH or EC key pair), and the ServerKeyExchange and
 * ClientKeyExchange steps then use it. A resumed session goes straight from ServerHello to this
 * side's Finished, and state reaches 20, the value runHandshake and getHandshakeStatus test, only
 * once both Finished messages are done.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

final class ServerHandshaker extends HandshakeState
{
    // client authentication: 0 none, 1 want, 2 need
    private byte clientAuth;

    /**
     * True when this handshake renegotiates an existing connection; clientHello then demands
     * matching renegotiation_info, and ServerHello echoes both sides' verify data.
     */
    private boolean renegotiation;

    /**
     * The version the client asked for, kept even when a lower one is negotiated, because the RSA
     * key exchange receives both.
     */
    private ProtocolVersion clientHelloVersion;

    /**
     * Kept from the ClientHello so that setupCurve, which runs later during suite selection, can
     * read the client's curve list.
     */
    private HelloExtensions helloExtensions;

    /**
     * Schemes the client accepts for signatures; set only at TLS 1.2 and above, the only versions
     * where setupSignature reads it.
     */
    private Collection<SignatureScheme> peerSchemes;

    /**
     * Chain and key found by setupKey for the suite being tried; both stay null for anonymous
     * suites, so no Certificate message is sent.
     */
    private X509Certificate[] localCerts;

    private PrivateKey privateKey;

    /**
     * Stays null below TLS 1.2 and for suites that sign nothing; it is passed to the
     * ServerKeyExchange.
     */
    private SignatureScheme signScheme;

    /**
     * Curve for ephemeral ECDH, set by setupCurve before ecdhKeys is generated from it.
     */
    private ECParameterSpec ecParams;

    /**
     * Ephemeral pairs made in trySetCipherSuite; the same pair goes into the signed
     * ServerKeyExchange and later derives the pre-master secret from the client's public value.
     */
    private DhKeyPair dhKeys;

    private EcdhKeyPair ecdhKeys;

    /**
     * Set once a CertificateRequest is written; only then may a client Certificate follow
     * ServerHello.
     */
    private boolean certRequested;

    /**
     * Key of the client's leaf certificate; null when the client sent none, which decides whether
     * a CertificateVerify must come before Finished.
     */
    private PublicKey clientPublicKey;

    ServerHandshaker(SSLEngineImpl context, HandshakeParams sslContext, EngineConfig protocols,
                     byte clientAuthMode, ProtocolVersion version,
                     boolean initial, boolean renegotiation)
    {
        super(context, sslContext, protocols, initial, renegotiation);

        clientAuth = clientAuthMode;
        this.renegotiation = renegotiation;
    }

    /**
     * clientHello reads the 0/1/2 mode to decide on a CertificateRequest, and the later handlers
     * read it to decide whether a missing certificate is fatal, so a change affects only the steps
     * still to run.
     */
    void setClientAuth(byte mode)
    {
        clientAuth = mode;
    }

    /**
     * currentStep holds the type of the last accepted message, and each new type is checked
     * against it before dispatch. The accepted orders are 1, 11, 16, 15, 20 with a client
     * certificate, 1, 16, 20 or 1, 11, 16, 20 without one, and 1, 20 on resumption; the second
     * switch shows that these are ClientHello, Certificate, ClientKeyExchange, CertificateVerify
     * and Finished.
     */
    @Override
    void handleMessage(byte messageType, int byteLength)
            throws IOException
    {
        boolean expected;

        // the order of the client's messages
        switch (messageType)
        {
        case 1:
            expected = currentStep < 1;
            break;
        case 11:
            expected = currentStep == 1 && certRequested;
            break;
        case 16:
            // ClientKeyExchange may follow ServerHelloDone directly (step 1) even after a
            // certificate was requested; clientKeyExchange itself rejects the missing certificate
            // when clientAuth is 2.
            expected = !resumed && (currentStep == 1 || currentStep == 11);
            break;
        case 15:
            // CertificateVerify is expected only when the client's Certificate carried a key.
            expected = currentStep == 16 && clientPublicKey != null;
            break;
        case 20:
            // A resumed handshake goes from ClientHello straight to Finished; a full one needs
            // CertificateVerify first whenever a client key is present.
            expected = resumed ? currentStep == 1
                    : currentStep == 15
                        || (currentStep == 16 && clientPublicKey == null);
            break;
        default:
            expected = false;
            break;
        }
        if (!expected)
        {
            // Raised both for a type outside these five and for one that arrives out of order.
            context.fatalAlertWithMessage((byte) 10,
                "Unexpected handshake message: " + messageType);
        }

        switch (messageType)
        {
        case 1:
            clientHello(new HandshakeMessage.ClientHello(input, byteLength));
            break;
        case 11:
            clientCertificate(new HandshakeMessage.CertificateMessage(input));
            break;
        case 16:
            clientKeyExchange(byteLength);
            break;
        case 15:
            clientCertificateVerify(new HandshakeMessage.CertificateVerify(
                input, protocolVersion, SignatureScheme.getSupported()));
            break;
        default:
            clientFinished(new HandshakeMessage.FinishedMessage(protocolVersion,
                input, cipherSuite));
            break;
        }

        // Recorded only after the handler returns, so a handler that throws leaves the step
        // unchanged.
        currentStep = messageType;
    }

    /**
     * The order below matters: peerSchemes and helloExtensions must be stored and the version set
     * before chooseCipherSuite, whose key, signature and curve checks read them. The new session
     * can only be filled once the suite has chosen localCerts and privateKey.
     */
    private void clientHello(HandshakeMessage.ClientHello hello)
            throws IOException
    {
        if (debugStream != null && Debug.isOn("handshake"))
        {
            hello.print(System.out);
        }

        // renegotiation_info and the SCSV (RFC 5746)
        boolean scsv = hello.cipherSuites
            .contains(CipherSuite.RENEGOTIATION_SUITE);
        RenegotiationInfoExtension ri = (RenegotiationInfoExtension) hello.extensions
            .get(ExtensionType.RENEGOTIATION_INFO);

        // Initial handshake: a non-empty renegotiation_info is refused, and secure renegotiation
        // is switched on if the client sent either the SCSV or the extension.
        if (!renegotiation)
        {
            if (ri != null && ri.verifyLength != 0)
            {
                context.fatalAlertWithMessage((byte) 40,
                    "Non-empty renegotiation_info in the initial ClientHello");
            }
            context.setSecureRenegotiation(scsv || ri != null);
        }
        else if (scsv)
        {
            context.fatalAlertWithMessage((byte) 40,
                "SCSV in a renegotiation ClientHello");
        }
        else if (ri != null)
        {
            // On renegotiation the extension must carry the client verify data that clientFinished
            // stored in the previous handshake, and it is accepted only on a connection that
            // negotiated secure renegotiation.
            if (!context.isSecureRenegotiation()
                    || !MessageDigest.isEqual(ri.getRenegotiatedConnection(),
                        context.getPeerVerifyData()))
            {
                context.fatalAlertWithMessage((byte) 40,
                    "Wrong renegotiation_info in the ClientHello");
            }
        }
        else if (context.isSecureRenegotiation() || !ProtocolOptions.allowRenegotiation)
        {
            // Without SCSV or extension, a renegotiation is allowed only on a connection that
            // never became secure and only when ProtocolOptions.allowRenegotiation is set.
            context.fatalAlertWithMessage((byte) 40,
                "Renegotiation without renegotiation_info refused");
        }

        // the highest enabled version up to the client's
        clientHelloVersion = hello.protocolVersion;
        ProtocolVersion selected = null;

        // Takes the highest version that is enabled, supported and not above the client's,
        // whatever the list order; a client offering TLS 1.2 to a server with only TLS 1.0 and TLS
        // 1.1 enabled gets TLS 1.1.
        for (ProtocolVersion v : enabledProtocols.list())
        {
            if (v.code <= clientHelloVersion.code && isSupported(v)
                    && (selected == null || v.code > selected.code))
            {
                selected = v;
            }
        }
        if (selected == null)
        {
            context.fatalAlertWithMessage((byte) 40,
                "No enabled protocol version up to the client's "
                    + EngineConfig.nameOf(clientHelloVersion));
        }

        handshakeHash.setVersion(selected);
        setProtocolVersion(selected);

        clientRandom = hello.random;
        serverRandom = new HandshakeMessage.HelloRandom(sslContext.getRandom());
        helloExtensions = hello.extensions;

        // Below TLS 1.2 peerSchemes is left unset, and setupSignature does not read it there.
        if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
        {
            SignatureAlgorithmsExtension sa = (SignatureAlgorithmsExtension) helloExtensions
                .get(ExtensionType.SIGNATURE_ALGORITHMS);

            if (sa != null)
            {
                peerSchemes = sa.getAlgorithms();
            }
            else
            {
                // RFC 5246 7.4.1.4.1: SHA-1 with the key's algorithm
                peerSchemes = new ArrayList<SignatureScheme>();
                // Without the extension, the defaults are the SHA-1 entries of SignatureScheme for
                // RSA, DSA and ECDSA, looked up by id, so setupSignature can still find a scheme
                // for all three key types.
                peerSchemes.add(SignatureScheme.valueOf(0x0201));
                peerSchemes.add(SignatureScheme.valueOf(0x0202));
                peerSchemes.add(SignatureScheme.valueOf(0x0203));
            }
        }

        // resume the session the client names, if it still fits
        session = null;
        // Only a non-empty id is looked up. The earlier session is reused only if it is still
        // valid, has the version just negotiated, and has a suite that the client still offers and
        // this side still supports; otherwise a new session is made even though the client asked
        // to resume.
        if (hello.sessionId.length() != 0)
        {
            ClientSessionContext ctx = (ClientSessionContext) sslContext
                    .engineGetServerSessionContext();
            SSLSessionImpl previous = ctx.get(hello.sessionId);

            if (previous != null && previous.isValid()
                    && previous.getProtocolVersion() == protocolVersion
                    && hello.cipherSuites.contains(previous.getSuite())
                    && isSupported(previous.getSuite()))
            {
                session = previous;
                resumed = true;
                // Only the suite is restored; no key material is gathered, because a resumed
                // handshake sends no Certificate or ServerKeyExchange.
                setCipherSuite(session.getSuite());

                if (debugStream != null && Debug.isOn("session"))
                {
                    System.out.println("%% Resuming " + session);
                }
            }
        }

        if (session == null)
        {
            // With new sessions disallowed, any handshake that cannot resume is refused.
            if (!allowNewSession)
            {
                context.fatalAlertWithMessage((byte) 40,
                    "Session creation is disabled");
            }
            chooseCipherSuite(hello);

            // SessionId(true, ...) gives 32 random bytes; the certificates and key stored next are
            // those left by the trySetCipherSuite call that succeeded.
            session = new SSLSessionImpl(protocolVersion, cipherSuite,
                getPeerHost(), new SessionId(true, sslContext.getRandom()),
                context.getPeerHost(), context.getPeerPort(), true);
            session.setLocalCertificates(localCerts);
            session.setPrivateKey(privateKey);
            if (peerSchemes != null)
            {
                session.setSignatureSchemes(peerSchemes);
            }

            if (debugStream != null && Debug.isOn("session"))
            {
                System.out.println("%% Initialized: " + session);
            }
        }

        if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
        {
            // The PRF hash comes from the suite, so this waits until the suite is fixed; only TLS
            // 1.2 and above set it.
            handshakeHash.setPrfHash(cipherSuite.prfAlgorithm.getHashName());
        }

        // Called once version, suite and PRF hash are set, and before the first server message is
        // written.
        input.updateHash();

        HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();

        serverHello.version = protocolVersion;
        serverHello.random = serverRandom;
        serverHello.sessionId = session.getSessionId();
        serverHello.cipherSuite = cipherSuite;
        serverHello.compressionMethod = 0;

        // renegotiation_info is returned only on a secure connection: empty on the first
        // handshake, and on renegotiation the client's stored verify data followed by this side's.
        if (context.isSecureRenegotiation())
        {
            if (renegotiation)
            {
                serverHello.extensions.add(new RenegotiationInfoExtension(HandshakeMessage.concat(
                    context.getPeerVerifyData(), context.getLocalVerifyData())));
            }
            else
            {
                serverHello.extensions.add(RenegotiationInfoExtension.EMPTY);
            }
        }

        if (debugStream != null && Debug.isOn("handshake"))
        {
            serverHello.print(System.out);
        }
        serverHello.write(output);

        // On resumption the stored master secret is used directly, and this side sends Finished
        // now (state 19), leaving the client's Finished to clientFinished.
        if (resumed)
        {
            setMasterSecret(session.getMasterSecret());
            sendFinished(false);
            return;
        }

        // localCerts is null for anonymous suites, which send no Certificate.
        if (localCerts != null)
        {
            HandshakeMessage.CertificateMessage cm = new HandshakeMessage.CertificateMessage(
                localCerts);

            if (debugStream != null && Debug.isOn("handshake"))
            {
                cm.print(System.out);
            }
            cm.write(output);
        }

        // Only ephemeral and anonymous DH or ECDH suites send a ServerKeyExchange, and anonymous
        // ones pass no key, so nothing is signed. RSA and static ECDH suites fall to the default
        // branch and send no such message.
        HandshakeMessage ske = null;
        boolean anonymous = keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON;

        try
        {
            switch (keyExchange)
            {
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON:
                ske = new HandshakeMessage.DhServerKeyExchange(dhKeys,
                    clientRandom.randomBytes, serverRandom.randomBytes,
                    anonymous ? null : privateKey, signScheme,
                    sslContext.getRandom(), protocolVersion);
                break;
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                ske = new HandshakeMessage.EcdhServerKeyExchange(ecdhKeys,
                    anonymous ? null : privateKey, clientRandom.randomBytes,
                    serverRandom.randomBytes, sslContext.getRandom(),
                    signScheme, protocolVersion);
                break;
            default:
                break;
            }
        }
        catch (GeneralSecurityException e)
        {
            // A failure to build or sign the message becomes a fatal alert.
            context.fatalAlert((byte) 40, "Cannot sign the ServerKeyExchange", e);
        }

        if (ske != null)
        {
            if (debugStream != null && Debug.isOn("handshake"))
            {
                ske.print(System.out);
            }
            ske.write(output);
        }

        // Anonymous suites never request a client certificate, whatever clientAuth says. The
        // request lists the trust manager's accepted issuers, and it lists signature schemes only
        // from TLS 1.2 on.
        if (clientAuth != 0 && !anonymous)
        {
            X509TrustManager tm = sslContext.getTrustManager();
            Collection<SignatureScheme> schemes = null;

            if (protocolVersion.code >= ProtocolVersion.TLS_1_2.code)
            {
                schemes = SignatureScheme.getSupported();
            }
            HandshakeMessage.CertificateRequest cr = new HandshakeMessage.CertificateRequest(
                tm.getAcceptedIssuers(), new byte[] { 1, 2, 64 }, schemes,
                protocolVersion);

            if (debugStream != null && Debug.isOn("handshake"))
            {
                cr.print(System.out);
            }
            cr.write(output);
            // Lets handleMessage accept a client Certificate next.
            certRequested = true;
        }

        HandshakeMessage.ServerHelloDone done = new HandshakeMessage.ServerHelloDone();

        if (debugStream != null && Debug.isOn("handshake"))
        {
            done.print(System.out);
        }
        done.write(output);
        // The whole flight is finished and flushed together; state 14 then waits for the client's
        // reply.
        output.finish();
        output.flush();
        state = 14;
    }

    // the server's preference among the suites the client offers
    private void chooseCipherSuite(HandshakeMessage.ClientHello hello)
            throws IOException
    {
        // Walks the server's own active order, so the client's order is ignored. A suite the
        // client offers but for which no key, scheme or curve fits is skipped, and the next one is
        // tried; with only an RSA key configured, the server order ECDHE_ECDSA, ECDHE_RSA yields
        // ECDHE_RSA.
        for (CipherSuite suite : activeCipherSuites.getSuites())
        {
            if (hello.cipherSuites.contains(suite) && isSupported(suite)
                    && trySetCipherSuite(suite))
            {
                if (debugStream != null && Debug.isOn("handshake"))
                {
                    System.out.println("Cipher suite: " + suite);
                }
                return;
            }
        }
        // Reached only when every suite fails, leaving the fields that trySetCipherSuite reset at
        // null.
        context.fatalAlertWithMessage((byte) 40, "No cipher suites in common");
    }

    // true if the keys the suite needs are there
    private boolean trySetCipherSuite(CipherSuite suite)
    {
        // Cleared first so that a suite which failed halfway leaves no certificate or key behind
        // for the next attempt or for the session.
        localCerts = null;
        privateKey = null;
        signScheme = null;
        ecParams = null;

        // Each authenticated key exchange needs a key of its type from the key manager, and those
        // that sign ServerKeyExchange also need a scheme the client accepts. Static ECDH uses the
        // EC_EC and EC_RSA types, which setupKey checks further; anonymous suites need nothing,
        // and unknown ones are refused.
        switch (suite.keyExchange)
        {
        case K_RSA:
            if (!setupKey("RSA"))
            {
                return false;
            }
            break;
        case K_DHE_RSA:
        case K_ECDHE_RSA:
            if (!setupKey("RSA") || !setupSignature())
            {
                return false;
            }
            break;
        case K_DHE_DSS:
            if (!setupKey("DSA") || !setupSignature())
            {
                return false;
            }
            break;
        case K_ECDHE_ECDSA:
            if (!setupKey("EC") || !setupSignature())
            {
                return false;
            }
            break;
        case K_ECDH_ECDSA:
            if (!setupKey("EC_EC"))
            {
                return false;
            }
            break;
        case K_ECDH_RSA:
            if (!setupKey("EC_RSA"))
            {
                return false;
            }
            break;
        case K_DH_ANON:
        case K_ECDH_ANON:
            break;
        default:
            return false;
        }

        // Ephemeral pairs are generated only after the key checks pass; ECDHE can still fail here
        // when none of the client's curves is known.
        switch (suite.keyExchange)
        {
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            dhKeys = new DhKeyPair(sslContext.getRandom());
            break;
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            if (!setupCurve())
            {
                return false;
            }
            ecdhKeys = new EcdhKeyPair(ecParams, sslContext.getRandom());
            break;
        default:
            break;
        }

        // The suite is fixed only once everything it needs is in place.
        setCipherSuite(suite);
        return true;
    }

    // the certificate chain and private key for a key type
    private boolean setupKey(String keyType)
    {
        // The key manager chooses an alias for the key type with no issuer restriction; a missing
        // alias, chain or key rules the suite out.
        X509ExtendedKeyManager km = sslContext.getKeyManager();
        String alias = km.chooseEngineServerAlias(keyType, null, context);

        if (alias == null)
        {
            return false;
        }
        X509Certificate[] chain = km.getCertificateChain(alias);
        PrivateKey key = km.getPrivateKey(alias);

        if (chain == null || chain.length == 0 || key == null)
        {
            return false;
        }

        // EC_EC / EC_RSA: an EC key in a certificate signed with ECDSA / RSA
        String sigAlg = chain[0].getSigAlgName().toUpperCase();

        // Compared in upper case: an EC leaf signed with SHA256withECDSA contains ECDSA and passes
        // for EC_EC, while SHA256WITHRSA contains RSA and passes for EC_RSA. Other key types skip
        // this check.
        if ((keyType.equals("EC_EC") && !sigAlg.contains("ECDSA"))
                || (keyType.equals("EC_RSA") && !sigAlg.contains("RSA")))
        {
            return false;
        }

        // Stored only after every check, so a rejected chain never reaches the fields.
        localCerts = chain;
        privateKey = key;
        return true;
    }

    // TLS 1.2: a signature scheme the client accepts for the key
    private boolean setupSignature()
    {
        // Below TLS 1.2 no scheme is negotiated, and signScheme stays null.
        if (protocolVersion.code < ProtocolVersion.TLS_1_2.code)
        {
            return true;
        }
        // Matches the private key's algorithm against the client's list and prefers SHA-256: with
        // SHA384withRSA and SHA256withRSA offered for an RSA key, SHA256withRSA is chosen. With no
        // matching entry the suite is rejected.
        signScheme = SignatureScheme.select(peerSchemes,
            privateKey.getAlgorithm(), privateKey);
        return signScheme != null;
    }

    // the client's first supported curve, secp256r1 if it names none
    private boolean setupCurve()
    {
        EllipticCurvesExtension ec = (EllipticCurvesExtension) helloExtensions
            .get(ExtensionType.ELLIPTIC_CURVES);

        if (ec == null)
        {
            ecParams = EcUtil.getParameters(23);
            return true;
        }
        // Follows the client's order and takes the first id EcUtil knows; if none is known, the
        // ECDHE and ECDH_anon suites are skipped.
        for (int id : ec.getCurveIds())
        {
            ECParameterSpec spec = EcUtil.getParameters(id);

            if (spec != null)
            {
                ecParams = spec;
                return true;
            }
        }
        return false;
    }

    private void clientCertificate(HandshakeMessage.CertificateMessage message)
            throws IOException
    {
        if (debugStream != null && Debug.isOn("handshake"))
        {
            message.print(System.out);
        }

        X509Certificate[] certs = message.getCertificates();

        // An empty chain is allowed unless clientAuth is 2; clientPublicKey then stays null, so
        // handleMessage expects Finished straight after ClientKeyExchange.
        if (certs.length == 0)
        {
            if (clientAuth == 2)
            {
                context.fatalAlertWithMessage((byte) 40,
                    "Empty client certificate chain");
            }
            return;
        }

        try
        {
            // The trust manager gets a copy, so changes it makes to the array do not reach the
            // chain stored in the session; the leaf key's algorithm is passed as the auth type.
            sslContext.getTrustManager().checkClientTrusted(certs.clone(),
                certs[0].getPublicKey().getAlgorithm());
        }
        catch (CertificateException e)
        {
            context.fatalAlertWithCause((byte) 46, e);
        }

        // Set only after the chain is checked; it both gates CertificateVerify in handleMessage
        // and is the key that verifies it.
        clientPublicKey = certs[0].getPublicKey();
        session.setPeerCertificates(certs);
    }

    private void clientKeyExchange(int byteLength) throws IOException
    {
        // Covers both a client that skipped Certificate and one that sent an empty chain when a
        // certificate is required.
        if (certRequested && clientAuth == 2 && clientPublicKey == null)
        {
            context.fatalAlertWithMessage((byte) 40,
                "No client certificate");
        }

        HandshakeMessage message;
        SecretKey preMaster;

        // Each branch parses the client's message from input and derives the pre-master secret
        // with the key material that trySetCipherSuite prepared for the suite.
        switch (keyExchange)
        {
        case K_RSA:
            // Decryption uses the certificate's private key and is given both the negotiated
            // version and the version the ClientHello carried.
            RsaKeyExchange rsa = new RsaKeyExchange(protocolVersion,
                clientHelloVersion, sslContext.getRandom(), input,
                byteLength, privateKey);

            message = rsa;
            preMaster = rsa.preMasterSecret;
            break;
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            DhKeyExchange dh = new DhKeyExchange(input);

            message = dh;
            preMaster = dhKeys.deriveSecret(dh.getClientPublicKey(), false);
            break;
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            EcdhKeyExchange ecdhe = new EcdhKeyExchange(input);

            message = ecdhe;
            preMaster = ecdhKeys.deriveSecret(ecdhe.getEncodedPoint());
            break;
        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            EcdhKeyExchange ecdh = new EcdhKeyExchange(input);

            message = ecdh;
            // static ECDH: the client's point with the certificate's EC key
            preMaster = EcdhKeyPair.deriveSecret(privateKey, ((ECPrivateKey) privateKey).getParams(),
                ecdh.getEncodedPoint());
            break;
        default:
            // Raised for a key exchange that none of the branches handles.
            throw new SSLProtocolException("Unsupported key exchange: "
                                               + keyExchange);
        }

        if (debugStream != null && Debug.isOn("handshake"))
        {
            message.print(System.out);
        }

        // The handlers that follow read the master secret from the session.
        calculateKeys(preMaster, null);
    }

    private void clientCertificateVerify(HandshakeMessage.CertificateVerify verify)
            throws IOException
    {
        if (debugStream != null && Debug.isOn("handshake"))
        {
            verify.print(System.out);
        }

        boolean valid = false;

        // Checks the signature over the handshake hash with the client's key; a thrown error and a
        // false result both end in the same kind of alert.
        try
        {
            valid = verify.verify(protocolVersion, handshakeHash, clientPublicKey,
                session.getMasterSecret());
        }
        catch (GeneralSecurityException e)
        {
            context.fatalAlert((byte) 51, "CertificateVerify failed", e);
        }
        if (!valid)
        {
            context.fatalAlertWithMessage((byte) 51,
                "CertificateVerify signature does not verify");
        }
    }

    private void clientFinished(HandshakeMessage.FinishedMessage finished)
            throws IOException
    {
        if (debugStream != null && Debug.isOn("handshake"))
        {
            finished.print(System.out);
        }

        // The 1 here and the 2 in sendFinished tell the client's Finished apart from the server's.
        if (!finished.verify(handshakeHash, 1, session.getMasterSecret()))
        {
            context.fatalAlertWithMessage((byte) 47,
                "Client Finished does not verify");
        }
        // Kept for the next renegotiation, where clientHello compares the client's
        // renegotiation_info with it and ServerHello echoes it.
        context.setPeerVerifyData(finished.getVerifyData());

        session.setLastAccessed(System.currentTimeMillis());

        // Only a new session is cached, and only while it is valid, and only then does this side
        // send Finished; on resumption this side's Finished already went out before the client's.
        if (!resumed)
        {
            if (session.isValid())
            {
                ((ClientSessionContext) sslContext.engineGetServerSessionContext())
                    .putSession(session);
            }
            input.updateHash();
            sendFinished(true);
        }
        // Both Finished messages have now been exchanged on either path.
        state = 20;
    }

    private void sendFinished(boolean last) throws IOException
    {
        // Pending output is finished before the Finished message is built, and its verify data is
        // kept for a later renegotiation's ServerHello. State 19 means this side's Finished went
        // first and the client's is still due; 20 ends the handshake.
        output.finish();
        HandshakeMessage.FinishedMessage finished = new HandshakeMessage.FinishedMessage(
            protocolVersion, handshakeHash, 2, session.getMasterSecret(), cipherSuite);

        context.setLocalVerifyData(finished.getVerifyData());
        if (debugStream != null && Debug.isOn("handshake"))
        {
            finished.print(System.out);
        }
        writeFinished(finished, last);
        state = last ? 20 : 19;
    }

    // a HelloRequest starts a renegotiation from the server side
    @Override
    HandshakeMessage createHandshake() throws SSLException
    {
        return new HandshakeMessage.HelloRequest();
    }

    @Override
    void handleAlert(byte description) throws IOException
    {
        // Warning alerts are only logged, except the one that the check below turns fatal.
        if (debugStream != null && Debug.isOn("handshake"))
        {
            System.out.println("Warning alert: "
                + AlertDescription.describe(description));
        }

        // no_certificate (SSLv3): fatal only when a certificate is needed
        if (description == 41 && clientAuth == 2)
        {
            context.fatalAlertWithMessage((byte) 40,
                "No client certificate");
        }
    }

    @Override
    ProtoSSLEngineResult.Status runHandshake() throws IOException
    {
        // Anything short of state 20, including 19 after a resumed ServerHello, means more client
        // messages are needed.
        return state == 20 ? ProtoSSLEngineResult.Status.OK
                : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus()
    {
        return state == 20 ? ProtoSSLEngineResult.Status.HS_FINISHED
                : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
}
