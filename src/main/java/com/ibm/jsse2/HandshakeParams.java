/*
 * Supplies the SSLContext service for engine-only use. engineInit settles one X509 key manager,
 * one X509 trust manager and a SecureRandom. Each engine created here receives this object and
 * reads those three back through the package-private getters. The client and server session caches
 * are created once per instance. Socket factory requests always throw, so callers must use
 * createSSLEngine.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Our SSLContext: key manager, trust manager, SecureRandom, session caches.
 * Engines only; there are no socket factories.
 */
public class HandshakeParams extends SSLContextSpi {

    private X509ExtendedKeyManager keyManager;

    private X509TrustManager trustManager;

    private SecureRandom random;

    private final ClientSessionContext clientCache = new ClientSessionContext();

    private final ClientSessionContext serverCache = new ClientSessionContext();

    public HandshakeParams() {
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        // Resetting first means a repeated engineInit replaces the earlier choice. Only the first
        // X509ExtendedKeyManager in the array is taken, so a key manager that implements only
        // X509KeyManager is passed over.
        keyManager = null;
        if (km != null) {
            for (KeyManager k : km) {
                if (k instanceof X509ExtendedKeyManager) {
                    keyManager = (X509ExtendedKeyManager) k;
                    break;
                }
            }
        }
        // With no usable key manager, NoKeyManager is used, so getKeyManager never returns null
        // after init.
        if (keyManager == null)
            keyManager = new NoKeyManager();

        trustManager = null;
        // A null array means default trust, read from a key store by defaultTrustedCerts. An array
        // that holds no X509TrustManager is handled differently and gets RejectingTrustManager.
        if (tm == null) {
            // with every validator variant name hidden, "" is the only variant the usage checks accept
            trustManager = new ConfigurableTrustManager(defaultTrustedCerts(), "");
        } else {
            for (TrustManager t : tm) {
                if (t instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) t;
                    break;
                }
            }
            if (trustManager == null)
                trustManager = new RejectingTrustManager();
        }

        // A null SecureRandom falls back to CryptoSupport.getSecureRandom(). The chosen one
        // reaches every RecordCipher through getRandom.
        random = sr != null ? sr : CryptoSupport.getSecureRandom();
    }

    // the javax.net.ssl.trustStore file, else the JDK's cacerts
    private static Collection<X509Certificate> defaultTrustedCerts() throws KeyManagementException {
        String file = System.getProperty("javax.net.ssl.trustStore");
        // The store type defaults to KeyStore.getDefaultType(). A missing password property loads
        // the store with a null password.
        String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (file == null)
            file = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
                + File.separator + "cacerts";
        ArrayList<X509Certificate> certs = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, password == null ? null : password.toCharArray());
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                // Only trusted-certificate entries holding X509 certificates are kept and
                // private-key entries are skipped, so a store without them yields an empty list
                // rather than an error.
                if (ks.isCertificateEntry(alias) && ks.getCertificate(alias) instanceof X509Certificate)
                    certs.add((X509Certificate) ks.getCertificate(alias));
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, a wrong type or a wrong password, is wrapped
            // together with the file name, so engineInit fails as a whole.
            throw new KeyManagementException("Cannot load trusted certificates from " + file, e);
        }
        return certs;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    X509ExtendedKeyManager getKeyManager() {
        return keyManager;
    }

    SecureRandom getRandom() {
        return random;
    }

    /**
     * The role flag goes straight to EngineConfig.getDefault, and the defaults come back as
     * protocol names.
     */
    String[] getDefaultProtocolList(boolean role) {
        return EngineConfig.getDefault(role).toStringArray();
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        // SSLContext.getSocketFactory and getServerSocketFactory surface this exception to
        // callers.
        throw new UnsupportedOperationException("SSLEngine only");
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        throw new UnsupportedOperationException("SSLEngine only");
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        // The engine gets this context and reads its managers and random from it. The two-argument
        // form also passes the peer host and port.
        return new SSLEngineImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        // The same cache objects are returned on every call, so settings made on them last for the
        // life of this context.
        return serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    // the key manager when none was given: it has no keys
    private static final class NoKeyManager extends X509ExtendedKeyManager {

        /**
         * Every lookup returns null, so a handshake that needs a local certificate finds no alias,
         * chain or key.
         */
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    }
}
