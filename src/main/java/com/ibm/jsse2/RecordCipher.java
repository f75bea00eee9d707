package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * RecordCipher provides the cipher functionality needed to encrypt and
 * decrypt SSL record data with block, stream or GCM ciphers.  The Cipher
 * instance is not synchronized, so the same owner should call all its
 * methods serially.
 */
final class RecordCipher {

    /*
     * This is the null cipher
     */
    static final RecordCipher NULL_CIPHER;

    /* Our debug capability */
    private static final Debug debug;

    // Protocol version in use with this connection.
    private final ProtocolVersion protocolVersion;

    // The underlying cipher, null for the null cipher
    private final Cipher cipher;

    // The key the cipher is initialized with
    private final SecretKey key;

    // Block size of the cipher, 0 for stream ciphers
    private int blockSize;

    /*
     * TLS 1.1 changes the behavior of CBC ciphers to use
     * explicit IV.
     */
    private final boolean explicitNonce;

    // Used to generate random bytes for explicit IVs and nonces
    private SecureRandom random;

    /* Initial IV; for AEAD cipher suites the implicit part of the nonce */
    private IvParameterSpec ivSpec;

    private SequenceNumber sequenceNumber;

    /* GCM authentication tag length in bytes */
    static final int TAG_LENGTH = 16;

    // zero IVs, cached by length

    private static Hashtable<Integer, IvParameterSpec> ivCache;

    /* Null Cipher constructor */
    private RecordCipher() {
        protocolVersion = ProtocolVersion.DEFAULT_SERVER;
        cipher = null;
        explicitNonce = false;
        key = null;
    }

    /**
     * Create a new RecordCipher to be used for either encryption or
     * decryption.
     */
    private RecordCipher(ProtocolVersion version, CipherSuite.BulkCipher suite,
                SecretKey cipherKey,
                IvParameterSpec ivSpec,
                SecureRandom secureRandom, boolean encrypt)
                throws NoSuchAlgorithmException {
        super();

        boolean isAead = false;

        try {
            protocolVersion = version;

            cipher = CryptoSupport.getCipher(suite.transformation);

            key = cipherKey;

            int jcemode = (encrypt ?
                    Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);

            explicitNonce = suite.explicitNonce;
            if (secureRandom == null) {
                secureRandom = CryptoSupport.getSecureRandom();
            }
            random = secureRandom;

            if ((ivSpec == null) && (suite.ivSize != 0) && (jcemode == Cipher.DECRYPT_MODE) &&
                    (protocolVersion.code >= ProtocolVersion.TLS_1_1.code)) {

                // decryption in CBC mode needs an IV, start with
                // a zero IV of the cipher's IV size
                ivSpec = zeroIv(suite.ivSize);
            }
            this.ivSpec = ivSpec;
            isAead = isAeadCipher(cipher);
            if (!isAead) {
                cipher.init(jcemode, cipherKey, ivSpec, secureRandom);
                if ((debug != null) &&
                        Debug.isOn(strings[18])) {
                    System.out.println(strings[15] + suite.transformation
                            + strings[21]
                            + cipher.getProvider());
                }
            } else {
                // AEAD ciphers start with placeholder parameters; every
                // record initializes the cipher again with its own nonce
                byte[] iv = {};
                byte[] aad = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec aeadSpec = new GCMParameterSpec(128, iv);
                aeadSpec.setAAD(aad, 0, aad.length);
                cipher.init(jcemode, cipherKey, aeadSpec);
            }
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }
            if ((protocolVersion.code >= ProtocolVersion.TLS_1_1.code) && isAead) {
                sequenceNumber = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw noSuchAlgorithmException;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[28]
                                                        + suite, e);
        } catch (ExceptionInInitializerError cannotLoadCryptoProvider) {
            throw new NoSuchAlgorithmException(strings[28]
                                                        + suite, cannotLoadCryptoProvider);
        }
    }

    /**
     * Retrieve a cipher suitable for SSL data.
     *
     * @param protocolVersion the protocol version of the connection
     * @param suite the bulk cipher with the particular algorithm for this
     *            cipher creator.
     * @param key the secret key used for encryption
     * @param iv the initial vector, may be null
     * @param securerandom the source of random bytes, may be null
     * @param encrypt <code>true</code> if using the cipher for
     *            encryption; <code>false</code> for decryption.
     */
    static RecordCipher create(
                ProtocolVersion protocolVersion,
                CipherSuite.BulkCipher suite,
                SecretKey key, IvParameterSpec iv,
                SecureRandom securerandom, boolean encrypt)
                throws NoSuchAlgorithmException {

        if (!suite.allowed) {
            throw new NoSuchAlgorithmException(strings[29]
                                                        + suite);
        }
        if (suite == CipherSuite.NULL_BULK_CIPHER) {
            return NULL_CIPHER;
        } else {
            return new RecordCipher(protocolVersion, suite,
                        key, iv, securerandom, encrypt);
        }
    }


    private static IvParameterSpec zeroIv(int len) {
        // zero IVs are cached by length
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }

        IvParameterSpec iv = ivCache.get(len);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[len]);
            ivCache.put(len, iv);
        }
        return iv;
    }

    /*
     * Passes a block of data through the cipher, encrypting it in place.
     * The buffer must have room for the explicit IV and the padding.
     */
    int encrypt(byte[] buf, int offset, int len, byte cType) {

        int outputSize;

        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAead(buf, offset, len, cType);
        }

        try {
            if (blockSize != 0) {
                if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                    // generate explicit iv
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    System.arraycopy(buf, offset, buf, offset+iv.length, len);
                    System.arraycopy(iv, 0, buf, offset, iv.length);
                    len += iv.length;
                }
                len = addPadding(buf, offset, len, blockSize);
            }
            if ((debug!= null) && Debug.isOn(strings[2])) {
                HexDumpEncoder dump = new HexDumpEncoder();
                System.out.println(strings[7] + len);
                dumpRange(dump, buf, offset, len);
            }
            outputSize = cipher.update(buf, offset, len, buf, offset);
            if (outputSize != len) {
                throw new RuntimeException(
                            strings[0]
                            + cipher.getProvider().getName());
            }
        } catch (ShortBufferException e) {
            // we have sized the output buffer such that this shouldn't
            // happen, unless we have a bad cipher implementation
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }

        return outputSize;
    }

    int encryptBuffer(ByteBuffer buf, Byte contentType) {

        int outputSize;

        int len = buf.remaining();

        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAeadBuffer(buf, contentType.byteValue());
        }

        try {
            int offset = buf.position();
            if (blockSize != 0) {
                if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                    // generate explicit iv
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    byte[] a = null;
                    int end, dst, n;
                    end = buf.limit();
                    if (buf.hasArray()) {
                        n = end - offset;
                        dst = offset + iv.length;
                        a = buf.array();
                        // copy the content of ByteBuffer to a new location
                        // in order to make room for explicit iv
                        System.arraycopy(a, offset + buf.arrayOffset(),
                                a, dst + buf.arrayOffset(), n);
                        end = dst + n;
                        buf.limit(end);
                    } else {
                        // could not get the array correctly,
                        // use another copy
                        a = new byte[end - offset];
                        buf.get(a, 0, end - offset);
                        dst = offset + iv.length;
                        // reset the position
                        buf.position(dst);
                        end = dst + a.length;
                        buf.limit(end);
                        buf.put(a);
                    }
                    // set the position to original position
                    buf.position(offset);
                    // put the explicit iv in
                    buf.put(iv);
                    // reset the position to original position
                    buf.position(offset);
                }
                len = addPaddingBuffer(buf, blockSize);
                buf.position(offset);
            }
            if ((debug!= null) && Debug.isOn(strings[2])) {
                HexDumpEncoder dump = new HexDumpEncoder();
                System.out.println(strings[7] + len);
                dumpBuffer(dump, buf);
                buf.position(offset);
            }
            ByteBuffer sibuf = buf.duplicate();
            outputSize = cipher.update(sibuf, buf);
            if (buf.position() != sibuf.position()) {
                throw new RuntimeException(strings[6]);
            }
            if (outputSize != len) {
                throw new RuntimeException(
                            strings[0]
                            + cipher.getProvider().getName());
            }
        } catch (ShortBufferException e) {
            // catch ShortBufferException and rethrow
            // RuntimeException, we have sized the outputBuffer such that
            // this shouldn't happen
            RuntimeException eshort = new RuntimeException(e.toString());
            eshort.initCause(e);
            throw eshort;
        }

        return outputSize;
    }

    /*
     * Encrypts the remaining bytes of buf with the AEAD cipher, prefixed
     * by the explicit nonce; returns the new end position of buf.
     */
    int encryptAeadBuffer(
                ByteBuffer buf, byte contentType) {

        int start = buf.position();
        int len = buf.remaining();
        int endPosition = buf.limit();
        int i;

        // create nonce_explicit
        byte[] nonce_explicit = new byte[8];
        random.nextBytes(nonce_explicit);

        // create the aad_aead
        byte[] aad_aead =
                buildAad(sequenceNumber.toByteArray(), contentType, len);

        // create the GCM nonce
        byte[] iv = ivSpec.getIV();
        byte[] nonce_aead = buildNonce(iv, nonce_explicit);

        // get the input
        byte[] input = new byte[endPosition - start];
        for (i = 0; i < input.length; i++) {
            input[i] = buf.get(start + i);
        }

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[19]);
            dumpBytes(dump, nonce_aead);

            System.out.println(strings[16]);
            dumpBytes(dump, aad_aead);

            System.out.println(strings[13]
                            + len);
            dumpBytes(dump, input);
        }

        // create the output
        byte[] output = new byte[(endPosition - start) + TAG_LENGTH];

        // do encryption
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce_aead);
        gcmSpec.setAAD(aad_aead, 0, aad_aead.length);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.doFinal(input, 0, input.length, output, 0);

            //debug
            if ((debug != null) && Debug.isOn(strings[2])) {
                HexDumpEncoder dump = new HexDumpEncoder();

                System.out.println(strings[30]);
                dumpBytes(dump, output);
            }
        } catch (Exception ex) {
            throw new RuntimeException(strings[17]
                            + ex.getMessage());
        }
        int appendingSize = nonce_explicit.length;
        byte[] outbuf = new byte[output.length + appendingSize];
        System.arraycopy(nonce_explicit, 0, outbuf, 0, appendingSize);
        System.arraycopy(output, 0, outbuf, appendingSize, output.length);

        sequenceNumber.increment();

        // put the output
        start = start + outbuf.length;
        buf.limit(start);
        buf.position(start - appendingSize - output.length);
        buf.put(outbuf, 0, outbuf.length);
        buf.position(start);

        return start;
    }

    /*
     * Passes a block of data through the cipher.
     */
    int decrypt(byte[] buf, int offset, int len, int macLen,
                byte cType)
                throws BadPaddingException {

        int outputSize;

        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAead(buf, offset, len, cType);
        }

        try {
            /*
             * Have a cipher; loaded any necessary secrets into it.
             * Just decrypt() the buffer to get the cleartext.
             */
            outputSize = cipher.update(buf, offset, len, buf, offset);
            if (outputSize != len) {
                throw new RuntimeException(
                            strings[0]
                            + cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[2])) {
                HexDumpEncoder dump = new HexDumpEncoder();

                dumpRange(dump, buf, offset, outputSize);
            }
            if (blockSize != 0) {
                outputSize = checkPadding(
                            buf, offset, outputSize, macLen, blockSize, protocolVersion);
                if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                    // strip off the IV prepended
                    if (outputSize < blockSize) {
                        throw new BadPaddingException(strings[1]);
                    }
                    System.arraycopy(buf, offset+blockSize,
                            buf, offset, outputSize-blockSize);
                    outputSize = outputSize - blockSize;
                }
            }
        } catch (ShortBufferException e) {
            // we have sized the output buffer such that this shouldn't
            // happen, unless we have a bad cipher implementation
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }

        return outputSize;
    }

    int decryptBuffer(ByteBuffer buf, int macLen, byte cType)
                throws BadPaddingException {

        int outputSize;

        int len = buf.remaining();

        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAeadBuffer(buf, cType);
        }

        try {
            /*
             * Have a cipher; loaded any necessary secrets into it.
             * Just decrypt() the buffer to get the cleartext.
             */
            int startPosition = buf.position();
            ByteBuffer sibuf = buf.duplicate();
            outputSize = cipher.update(sibuf, buf);
            if (outputSize != len) {
                throw new RuntimeException(
                            strings[0]
                            + cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder dump = new HexDumpEncoder();
                    System.out.println(strings[3] + outputSize);

                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    dump.encodeBuffer(
                                buf.duplicate().
                                position(startPosition), bOut);
                    System.out.println(bOut.toString(strings[4]));
                } catch (IOException e) {}
            }
            if (blockSize != 0) {
                buf.position(startPosition);
                outputSize = checkPaddingBuffer(buf, macLen, blockSize,
                            protocolVersion);
                if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                    if (outputSize < blockSize) {
                        throw new BadPaddingException(strings[1]);
                    }
                    // strip off the IV prepended
                    byte[] a = null;
                    int end, dst, n;
                    end = buf.limit();
                    if (buf.hasArray()) {
                        n = end - startPosition - blockSize;
                        dst = startPosition;
                        a = buf.array();
                        System.arraycopy(a, startPosition
                                    + buf.arrayOffset() + blockSize,
                                a, dst + buf.arrayOffset(), n);
                        end = dst + n;
                        buf.limit(end);
                    } else {
                        // could not get the array correctly, use another way
                        a = new byte[end - startPosition - blockSize];
                        buf.position(startPosition + blockSize);
                        buf.get(a);
                        buf.position(startPosition);
                        buf.put(a);
                        end = buf.limit() - blockSize;
                        buf.limit(end);
                    }
                    // reset the position to handle the arraycopy
                    buf.position(buf.limit());
                }
            }
        } catch (ShortBufferException e) {
            // catch ShortBufferException and rethrow
            // RuntimeException, we have sized the outputBuffer such that
            // this shouldn't happen
            RuntimeException eshort = new RuntimeException(e.toString());
            eshort.initCause(e);
            throw eshort;
        }

        return outputSize;
    }

    /**
     * Pads len bytes at offset up to a multiple of blockSize; every padding
     * byte holds the padding length minus one.  Returns the padded length.
     */
    private static int addPadding(byte[] buf, int offset, int len,
                int blockSize) {
        int newlen;
        int i;
        byte pad;

        // addPadding is called only if the caller needs to pad the input.

        // determine the final length of the input to the block cipher
        newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen = newlen + (blockSize - 1);
            newlen = newlen - newlen%blockSize;
        }
        // # of padding bytes
        pad = (byte)(newlen - len);

        // check if the buffer is big enough
        if (buf.length < (newlen + offset)) {
            throw new IllegalArgumentException(strings[22]);
        }

        // do padding
        i = offset + len;
        for (int j = 0; j < pad; j++) {
            buf[i++] = (byte)(pad - 1);
        }

        return newlen;
    }

    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int offset = buf.position();
        int newlen;
        int i;
        byte pad;

        // addPadding is called only if the caller needs to pad the input.

        // determine the final length of the input to the block cipher
        newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen = newlen + (blockSize - 1);
            newlen = newlen - newlen%blockSize;
        }
        // # of padding bytes
        pad = (byte)(newlen - len);

        // extend the limit to hold the padding
        buf.limit(newlen + offset);

        // do padding
        i = offset + len;
        for (int j = 0; j < pad; j++) {
            buf.put(i++, (byte)(pad - 1));
        }
        buf.position(i);
        buf.limit(i);

        return newlen;
    }

    // scan the pad and return the counts of mismatching and matching bytes
    private static int[] scanPadding (byte [] buf, int offset,
                int len, byte check) {

        if (len <= 0) {
            // should never happen
            throw new RuntimeException(strings[5]);
        }
        int [] status = new int[2];
        status[0] = 0; // mismatch
        status[1] = 0; // match

        // always look at 257 bytes, cycling through the pad
        int count = 0;
        while (count <= 256) {
            for (int j = 0; j < len && count <= 256; j++, count++) {
                if (buf[offset + j] != check) {
                    status[0]++;  // mismatch
                } else {
                    status[1]++; // match
                }
            }
        }

        return status;
    }

    private static int[] scanPaddingBuffer(ByteBuffer buf, byte check) {
        if (!buf.hasRemaining()) {
            // should never happen
            throw new RuntimeException(strings[12]);
        }
        int [] status = new int[2];
        status[0] = 0; // mismatch
        status[1] = 0; // match

        buf.mark();
        // always look at 257 bytes, cycling through the pad
        int count = 0;
        while (count <= 256) {
            for (; buf.hasRemaining() && count <= 256; count++) {
                if (buf.get() != check) {
                    status[0]++;  // mismatch
                } else {
                    status[1]++; // match
                }
            }
            // reset the byte buffer
            buf.reset();
        }

        return status;
    }

    private static int checkPadding(byte buf[],
                int offset, int len, int macLen, int blockSize,
                ProtocolVersion protocolVersion) throws BadPaddingException {
        int newlen;
        int padlen;

        // determine the final length of the input to the block cipher
        newlen = len;

        // # of padding bytes
        padlen = (buf[offset + newlen - 1] & 0xFF); // signed byte 0x00 = value 0

        newlen = newlen - (padlen + 1);
        if ((newlen - macLen) < 0) {
            // scan the padding even though the record is rejected
            scanPadding(buf, offset, len, (byte) (padlen&0xFF));

            throw new BadPaddingException(
                        strings[10] + padlen);
        }

        int [] status = scanPadding(buf, offset + newlen,
                padlen + 1, (byte) (padlen&0xFF));

        if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) {
            // every padding byte must hold the padding length
            if (status[0] != 0) {
                throw new BadPaddingException(
                            strings[11]);
            }
        } else {
            // older protocols only limit the padding length
            if (padlen > blockSize) {
                throw new BadPaddingException(
                            strings[9]);
            }
        }

        return newlen;
    }

    int paddedLength(int len) {
        int newlen;
        if (blockSize != 0) {
            // determine the final length of the input to the block cipher
            newlen = len + 1;
            if (newlen % blockSize != 0) {
                newlen = newlen + (blockSize - 1);
                newlen = newlen - newlen % blockSize;
            }
        } else {
            newlen = len;
        }

        return newlen;
    }

    private static int checkPaddingBuffer(ByteBuffer buf,
                int macLen, int blockSize, ProtocolVersion protocolVersion)
                throws BadPaddingException {
        int newlen;
        int padlen;

        int len = buf.remaining();
        int startPosition = buf.position();

        // determine the final length of the input to the block cipher
        newlen = len;

        // # of padding bytes
        padlen = (buf.get(startPosition + (newlen-1)) & 0xFF);
        // signed byte 0x00 = value 0

        newlen = newlen - (padlen+1);
        if ((newlen - macLen) < 0) {
            // scan the padding even though the record is rejected
            scanPaddingBuffer(buf.duplicate(), (byte) (padlen&0xFF));

            throw new BadPaddingException(
                        strings[10] + padlen);
        }

        int [] status = scanPaddingBuffer(
                buf.duplicate().position(startPosition + newlen),
                (byte) (padlen&0xFF));

        if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) {
            // every padding byte must hold the padding length
            if (status[0] != 0) {
                throw new BadPaddingException(
                            strings[11]);
            }
        } else {
            // older protocols only limit the padding length
            if (padlen > blockSize) {
                throw new BadPaddingException(
                            strings[9]);
            }
        }

        buf.position(startPosition + newlen);
        buf.limit(startPosition + newlen);
        return newlen;
    }

    /**
     * Completes the cipher operation on buf; returns null on failure.
     */
    byte[] finish(byte[] buf) {
        byte[] returnVal = null;
        try {
            returnVal = cipher.doFinal(buf);
        } catch (Exception e) {}
        return returnVal;
    }

    /**
     * Disposes of any system resources or security-sensitive information
     * the Cipher might be using.
     */
    void close() {
        try {
            if (cipher != null)
                cipher.doFinal();
            if (key != null && key instanceof P11Key) {
                if ((debug != null) && Debug.isOn(strings[18])) {
                    System.out.println(strings[33]);
                }
                ((P11Key)key).rm();
            }
        } catch (Exception e) {}
    }

    boolean usesExplicitNonce() {
        return explicitNonce;
    }

    boolean isBlockCipher() {
        return blockSize != 0;
    }

    /**
     * Returns true when this is the null cipher.
     */
    boolean isNull() {
        return cipher == null;
    }

    /**
     * Returns whether len bytes of ciphertext are enough to hold a MAC of
     * macLen bytes together with the padding and the explicit IV.
     */
    boolean hasRoomFor(int macLen, int len) {
        if (!explicitNonce) {
            return len >= macLen;
        } else {
            if (len % blockSize != 0) {
                return false;
            }

            int minPad = macLen + 1;
            if (minPad < blockSize) {
                minPad = blockSize;
            }

            if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                minPad += blockSize;
            }

            return len >= minPad;
        }
    }

    private int encryptAead(byte[] buf,
                int offset, int len, byte cType) {

        byte[] reserv = new byte[len];
        // save the original
        System.arraycopy(buf, offset, reserv, 0, len);

        byte[] nonce_explicit = new byte[8];
        random.nextBytes(nonce_explicit);

        // create the aad_aead
        byte[] aad_aead =
                buildAad(sequenceNumber.toByteArray(), cType, len);

        // the GCM nonce: implicit IV and explicit nonce
        byte[] iv = ivSpec.getIV();
        byte[] nonce_aead = buildNonce(iv, nonce_explicit);

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[19]);
            dumpBytes(dump, nonce_aead);

            System.out.println(strings[16]);
            dumpBytes(dump, aad_aead);

            System.out.println(strings[13] + len);
            dumpBytes(dump, reserv);
        }

        byte[] output = new byte[len + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce_aead);
        gcmSpec.setAAD(aad_aead, 0, aad_aead.length);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            if ((debug != null) && Debug.isOn(strings[18])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[21]
                        + cipher.getProvider());
            }

            cipher.doFinal(reserv, 0, reserv.length, output, 0);
        } catch (Exception ex) {
            throw new RuntimeException(strings[17] + ex.getMessage());
        }

        byte[] outbuf =
                new byte[len + TAG_LENGTH + nonce_explicit.length];
        System.arraycopy(nonce_explicit, 0, outbuf, 0, nonce_explicit.length);
        System.arraycopy(output, 0, outbuf, nonce_explicit.length,
                output.length);

        // write the explicit nonce and the ciphertext back to the record
        System.arraycopy(outbuf, 0, buf, offset, outbuf.length);

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[14] + output.length);
            dumpBytes(dump, output);
        }

        sequenceNumber.increment();
        return outbuf.length;
    }

    private int decryptAeadBuffer(
                ByteBuffer buf, byte contentType) {

        int startPosition = buf.position();
        int endPosition = buf.limit();
        int i;

        // get the explicit nonce
        byte[] nonce_explicit = new byte[8];
        for (i = 0; i < nonce_explicit.length; i++) {
            nonce_explicit[i] = buf.get(startPosition + i);
        }

        // set up the GCM parameter spec
        byte[] iv = ivSpec.getIV();
        byte[] nonce_aead = buildNonce(iv, nonce_explicit);

        // get the output of the AEAD, it should be the record length
        // 8 byte nonce_explicit + AEADcipherText + 16 bytes for tag
        int len = endPosition - startPosition
                - nonce_explicit.length - TAG_LENGTH;

        // create the aad_aead
        byte[] aad_aead =
                buildAad(sequenceNumber.toByteArray(), contentType, len);

        //decrypt the content
        byte[] output = new byte[len + TAG_LENGTH];
        byte[] reserv = new byte[len];
        int offset = 8;
        // get the receiving data after the nonce_explicit
        for (i = 0; i < len + TAG_LENGTH; i++) {
            output[i] = buf.get(startPosition + offset + i);
        }

        try {
            GCMParameterSpec aSpec = new GCMParameterSpec(128, nonce_aead);
            aSpec.setAAD(aad_aead, 0, aad_aead.length);
            cipher.init(Cipher.DECRYPT_MODE, key, aSpec);

            if ((debug != null) && Debug.isOn(strings[18])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[21]
                        + cipher.getProvider());
            }

            cipher.doFinal(output, 0, output.length, reserv, 0);
        } catch (Exception ex) {
            throw new RuntimeException(strings[24]
                            + ex.getMessage());
        }

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[23]);
            dumpBytes(dump, nonce_aead);

            System.out.println(strings[25]);
            dumpBytes(dump, aad_aead);

            System.out.println(strings[26] + reserv.length);
            dumpBytes(dump, reserv);
        }

        // UPDATE the ByteBuffer with the decrypted data
        buf.put(reserv, 0, len);
        buf.limit(startPosition + len);

        sequenceNumber.increment();
        return len;
    }

    private int decryptAead(
                byte[] reserv, int offset, int len, byte cType)
                throws BadPaddingException {

        byte[] input = new byte[len];
        System.arraycopy(reserv, offset, input, 0, len);

        // get the explicit nonce
        byte[] nonce_explicit = new byte[8];
        System.arraycopy(input, 0, nonce_explicit, 0,
                nonce_explicit.length);

        // the GCM nonce: implicit IV and explicit nonce
        byte[] iv = ivSpec.getIV();
        byte[] nonce_aead = buildNonce(iv, nonce_explicit);

        // the ciphertext and tag after the explicit nonce
        byte[] fragment = new byte[input.length - nonce_explicit.length];
        System.arraycopy(input, nonce_explicit.length, fragment, 0,
                fragment.length);

        // create the aad_aead
        byte[] aad_aead =
                buildAad(sequenceNumber.toByteArray(), cType, fragment.length -
                        TAG_LENGTH);

        //decrypt the content
        byte[] output = new byte[fragment.length - TAG_LENGTH];

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[23]);
            dumpBytes(dump, nonce_aead);

            System.out.println(strings[25]);
            dumpBytes(dump, aad_aead);

            System.out.println(strings[31]
                            + fragment.length);
            dumpBytes(dump, fragment);
        }

        try {
            GCMParameterSpec aSpec = new GCMParameterSpec(128, nonce_aead);
            aSpec.setAAD(aad_aead, 0, aad_aead.length);
            cipher.init(Cipher.DECRYPT_MODE, key, aSpec);

            if ((debug != null) && Debug.isOn(strings[18])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[21]
                        + cipher.getProvider());
            }

            cipher.doFinal(fragment, 0, fragment.length, output, 0);
        } catch (Exception ex) {
            throw new RuntimeException(strings[24]
                            + ex.getMessage());
        }

        //debug
        if ((debug != null) && Debug.isOn(strings[2])) {
            HexDumpEncoder dump = new HexDumpEncoder();

            System.out.println(strings[26] + output.length);
            dumpBytes(dump, output);
        }

        len = len - nonce_explicit.length - TAG_LENGTH;
        // write the plaintext back into the record
        System.arraycopy(output, 0, reserv, offset, output.length);

        sequenceNumber.increment();
        return len;
    }

    private boolean isAeadCipher(Cipher c) {
        String alg = c.getAlgorithm();
        if (alg.equalsIgnoreCase(strings[32])) {
            return true;
        }
        return false;
    }

    private byte[] buildAad(byte[] sequence, byte cType, int len) {
        byte[] aad = new byte[13];
        System.arraycopy(sequence, 0, aad, 0, sequence.length);
        aad[8] = cType;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length - 2] = (byte) (len >> 8);
        aad[aad.length - 1] = (byte) len;

        return aad;
    }

    private byte[] buildNonce(byte[] iv, byte[] nonce_explicit) {
        byte[] nonce_aead = new byte[12];
        int k = iv.length;
        System.arraycopy(iv, 0, nonce_aead, 0, k);
        System.arraycopy(nonce_explicit, 0, nonce_aead,
                k, nonce_explicit.length);

        return nonce_aead;
    }

    private static void dumpBytes(HexDumpEncoder dump, byte [] data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (data == null) {
            System.out.println(strings[8]);
        } else {
            try {
                dump.encodeBuffer(data, bOut);
                System.out.println(bOut.toString(strings[4]));
                bOut.reset();
            } catch (IOException e) {}
        }
    }

    private static void dumpRange(HexDumpEncoder dump,
                byte [] data, int offset, int len) {
        byte[] tmp = new byte[len];
        System.arraycopy(data, offset, tmp, 0, len);
        dumpBytes(dump, tmp);
    }

    private static void dumpBuffer(HexDumpEncoder dump, ByteBuffer buf) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (buf.limit() == 0) {
            System.out.println(strings[8]);
        } else {
            try {
                dump.encodeBuffer(buf, bOut);
                System.out.println(bOut.toString(strings[4]));
                bOut.reset();
            } catch (IOException e) {}
        }
    }

    // first step of decoding a string constant
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // a single character is masked with a fixed key
            chars[0] ^= 0x39;
        }
        return chars;
    }

    // second step of decoding a string constant: a five byte XOR key
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 0x29;
                    break;
                case 1:
                    mask = 0x7D;
                    break;
                case 2:
                    mask = 0x01;
                    break;
                case 3:
                    mask = 0x08;
                    break;
                default:
                    mask = 0x39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    private static final String[] strings;

    static {
        // decode the string table
        String[] target = new String[34];
        for (int i = 0; i < target.length; i++) {
            target[i] = decodeString(decodeChars(""));
        }
        strings = target;
        NULL_CIPHER = new RecordCipher();
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
}
