/*
 * Holds the app's RSA key pair for ADB authentication. generate makes a new 2048-bit pair, and
 * save writes it in the standard encodings (X.509 for the public half, PKCS#8 for the private),
 * which is exactly what load parses back. sign answers the device's AUTH token, and
 * publicKeyPayload gives the key in the binary layout adb expects, turned into text by the
 * supplied ByteEncoder.
 */
package com.fenrario.mobile.helper.adb;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The app's ADB key: signs AUTH tokens and gives the public key in adb's format.
 */
public class RsaKeyPair {
    /**
     * Also fixes the number of modulus words (2048/32 = 64) that publicKeyPayload writes, so the
     * struct layout follows this size.
     */
    private static final int KEY_BITS = 2048;
    // DER DigestInfo header of a SHA-1 digest; the token stands in for the digest.
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /**
     * Turns the binary key struct into text for the AUTH payload.
     */
    private final ByteEncoder encoder;
    private final KeyPair keyPair;

    private RsaKeyPair(ByteEncoder encoder, KeyPair keyPair) {
        this.encoder = encoder;
        this.keyPair = keyPair;
    }

    public static RsaKeyPair load(ByteEncoder encoder, File privFile, File pubFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Both files must exist and hold the encodings that save writes; a missing or mismatched
        // file throws.
        return new RsaKeyPair(encoder, new KeyPair(factory.generatePublic(new X509EncodedKeySpec(read(pubFile))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(read(privFile)))));
    }

    public static RsaKeyPair generate(ByteEncoder encoder) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_BITS);
        return new RsaKeyPair(encoder, generator.generateKeyPair());
    }

    public void save(File privFile, File pubFile) throws IOException {
        // Overwrites any previous key files.
        write(privFile, keyPair.getPrivate().getEncoded());
        write(pubFile, keyPair.getPublic().getEncoded());
    }

    /**
     * PKCS#1 v1.5 signature of the 20-byte AUTH token.
     */
    byte[] sign(byte[] token) throws GeneralSecurityException {
        // PKCS1Padding with the private key in encrypt mode applies signature-style (type 1)
        // padding, so the result is a PKCS#1 v1.5 signature over the bytes passed in.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        // update and doFinal together encrypt the header followed by the token as one block.
        cipher.update(SHA1_DIGEST_INFO);
        return cipher.doFinal(token);
    }

    /**
     * AUTH RSAPUBLICKEY payload: base64 of {len, n0inv, n[], rr[], exponent} (little-endian words), " name\0".
     */
    byte[] publicKeyPayload() throws UnsupportedEncodingException {
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        // A 2048-bit key has 64 words, so the struct is 4 (word count) + 4 (n0inv) + 256 (n) + 256
        // (rr) + 4 (exponent) = 524 bytes, matching 12 + words * 8.
        int words = KEY_BITS / 32;
        BigInteger n = pub.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer key = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(words);
        // n0inv is -1/n modulo 2^32, taken from the modulus's lowest word. The inverse exists
        // because an RSA modulus is odd, and intValue keeps the low 32 bits of the negated value.
        key.putInt(n.mod(r32).modInverse(r32).negate().intValue());
        putWords(key, n, words);
        // rr is R² mod n with R = 2^2048, that is 2^4096 mod n, the Montgomery constant the
        // verifier uses.
        putWords(key, BigInteger.ONE.shiftLeft(KEY_BITS * 2).mod(n), words);
        // Only the low 32 bits of the exponent are written.
        key.putInt(pub.getPublicExponent().intValue());
        // The encoded key is followed by a space, "adb@" plus the device model, and a terminating
        // NUL, all as UTF-8.
        return (encoder.encode(key.array()) + " adb@" + Build.MODEL + "\0").getBytes("UTF-8");
    }

    private static void putWords(ByteBuffer buffer, BigInteger value, int words) {
        for (int i = 0; i < words; i++) {
            // Words go least significant first. intValue takes the low 32 bits of each shifted
            // value, and the buffer's little-endian order writes each word's bytes low byte first.
            buffer.putInt(value.shiftRight(32 * i).intValue());
        }
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            // Reads until the array is full or the stream ends; read may return fewer bytes than
            // asked, hence the loop.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; off += n) { }
        } finally {
            in.close();
        }
        return data;
    }

    private static void write(File file, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
