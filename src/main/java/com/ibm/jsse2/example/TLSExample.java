/*
 * Drives an SSLEngine from this provider over a blocking SocketChannel, with one PKCS12 keystore
 * serving as both key store and trust store. main builds the context and engine, and handshake()
 * follows the engine's handshake status until it is done. send and receive then wrap and unwrap
 * application data, calling handshake again if the peer starts a new one. netIn keeps unread
 * network bytes between unwraps, while netOut and appIn are reused on every call.
 */
package com.ibm.jsse2.example;

import com.ibm.jsse2.TLSProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.TrustManagerFactory;

/*
 * Example: drives an SSLEngine of this provider over a socket.
 *   client <host> <port> <keystore> <password>: sends each line of standard input, prints the reply
 *   server <port> <keystore> <password>: accepts one connection, prints what arrives and sends it back
 */
public final class TLSExample {

    private final SSLEngine engine;
    private final SocketChannel channel;
    private final ByteBuffer netIn, netOut, appIn;

    private TLSExample(SSLEngine engine, SocketChannel channel) {
        this.engine = engine;
        this.channel = channel;
        // Buffers are twice the session's packet and application sizes, leaving room for more than
        // one record.
        int packet = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(2 * packet);
        netOut = ByteBuffer.allocate(2 * packet);
        appIn = ByteBuffer.allocate(2 * engine.getSession().getApplicationBufferSize());
    }

    public static void main(String[] args) throws Exception {
        boolean client = args[0].equals("client");
        // Client arguments are client, host, port, keystore and password, so the keystore is
        // args[3]; the server's are server, port, keystore and password, so it is args[2].
        int i = client ? 3 : 2;
        char[] password = args[i + 1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[i])) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        // The provider instance is passed in directly, so it need not be installed in the security
        // provider list.
        SSLContext context = SSLContext.getInstance("TLS", new TLSProvider());
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SocketChannel channel;
        SSLEngine engine;
        if (client) {
            channel = SocketChannel.open(new InetSocketAddress(args[1], Integer.parseInt(args[2])));
            engine = context.createSSLEngine(args[1], Integer.parseInt(args[2]));
        } else {
            // The listening socket is closed after one accept; the accepted channel stays open.
            try (ServerSocketChannel server = ServerSocketChannel.open()) {
                server.bind(new InetSocketAddress(Integer.parseInt(args[1])));
                channel = server.accept();
            }
            engine = context.createSSLEngine();
        }
        engine.setUseClientMode(client);
        TLSExample example = new TLSExample(engine, channel);
        // After beginHandshake, getHandshakeStatus reports the NEED states that handshake()
        // follows.
        engine.beginHandshake();
        example.handshake();
        System.out.println("Protocol: " + engine.getSession().getProtocol());
        System.out.println("Cipher suite: " + engine.getSession().getCipherSuite());

        if (client) {
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = stdin.readLine()) != null) {
                example.send(line + "\n");
                String reply = example.receive();
                // One reply is read per line sent; receive returns as soon as any application data
                // has been unwrapped, and null once the peer has closed.
                if (reply == null) {
                    break;
                }
                System.out.print(reply);
            }
        } else {
            String text;
            // Echoes each chunk back until the client closes.
            while ((text = example.receive()) != null) {
                System.out.print(text);
                example.send(text);
            }
        }
        // closeOutbound followed by one wrap of an empty buffer makes the engine emit its closing
        // record before the socket is closed.
        engine.closeOutbound();
        example.wrap(ByteBuffer.allocate(0));
        channel.close();
    }

    private void handshake() throws IOException {
        while (true) {
            // Returns on FINISHED or NOT_HANDSHAKING; delegated tasks run on this thread.
            switch (engine.getHandshakeStatus()) {
                case NEED_WRAP:
                    // An empty source still produces handshake records, because wrap runs its loop
                    // body at least once.
                    wrap(ByteBuffer.allocate(0));
                    break;
                case NEED_UNWRAP:
                    if (unwrap() < 0) {
                        throw new IOException("connection closed during the handshake");
                    }
                    break;
                case NEED_TASK:
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                default:
                    return;
            }
        }
    }

    private void wrap(ByteBuffer data) throws IOException {
        // Each pass writes all of netOut to the socket before the next wrap, and stops early on
        // any status other than OK, such as CLOSED after closeOutbound.
        do {
            netOut.clear();
            SSLEngineResult result = engine.wrap(data, netOut);
            netOut.flip();
            while (netOut.hasRemaining()) {
                channel.write(netOut);
            }
            if (result.getStatus() != SSLEngineResult.Status.OK) {
                return;
            }
        } while (data.hasRemaining());
    }

    // Unwraps one record, reading from the socket as needed; -1 at the end of the stream.
    private int unwrap() throws IOException {
        while (true) {
            // flip exposes the buffered bytes to the engine, and compact moves the unread rest
            // back to the front, so a partial record survives to the next call.
            netIn.flip();
            SSLEngineResult result = engine.unwrap(netIn, appIn);
            netIn.compact();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                return -1;
            }
            // BUFFER_UNDERFLOW means no complete record is buffered yet, so more is read from the
            // socket; any other status returns the bytes produced, which is 0 for a handshake
            // record.
            if (result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                return result.bytesProduced();
            }
            // A read of -1 means the peer closed the socket.
            if (channel.read(netIn) < 0) {
                return -1;
            }
        }
    }

    private void send(String text) throws IOException {
        wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    // Returns the application data of the next records, or null once the peer has closed.
    private String receive() throws IOException {
        // Cleared so that only this call's data is returned; records that carry no application
        // data keep the loop going.
        appIn.clear();
        while (appIn.position() == 0) {
            if (unwrap() < 0) {
                return null;
            }
            // A handshake record arriving between data records, such as one that starts a
            // renegotiation, is driven to completion before reading on.
            if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                handshake();
            }
        }
        appIn.flip();
        return StandardCharsets.UTF_8.decode(appIn).toString();
    }
}
