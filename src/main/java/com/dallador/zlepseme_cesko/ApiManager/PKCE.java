/*
 * Creates a PKCE pair on construction: a random code verifier and a challenge derived from its
 * SHA-256 hash, both as URL-safe Base64 without padding or line breaks. getQuestToken sends the
 * challenge and saves the verifier.
 */
package com.dallador.zlepseme_cesko.ApiManager;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PKCE {
    private final static String SHA_256 = "SHA-256";

    public String codeVerifier;
    public String codeChallenge;

    public PKCE() {
        codeVerifier = generateCodeVerifier();
        codeChallenge = generateCodeChallenge(codeVerifier);
    }

    private String getBase64String(byte[] bytes) {
        String s = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return s;
    }

    byte[] getASCIIBytes(final String data) {
        return data.getBytes(StandardCharsets.US_ASCII);
    }

    byte[] getSHA256(byte[] data) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance(SHA_256);
            sha256.update(data, 0, data.length);
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("PKCE", "Failed to get SHA-256 signature", e);
            throw new IllegalStateException("Failed to get SHA-256 signature", e);
        }
    }

    /**
     * max is exclusive: with 32 and 96, Math.random in [0, 1) gives 32.0 up to just below 96.0,
     * which the cast truncates to 32 through 95.
     */
    public int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Example: 32 random bytes encode to 43 characters and 95 bytes to 127, so the verifier length
     * falls between those two.
     */
    String generateCodeVerifier() {
        int rn = getRandomNumber(32, 96);
        final SecureRandom sr = new SecureRandom();
        final byte[] randomBytes = new byte[rn];
        sr.nextBytes(randomBytes);

        String base64 = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return base64;
    }

    /**
     * Hashes the verifier's ASCII bytes; the 32-byte SHA-256 digest always encodes to 43
     * characters.
     */
    String generateCodeChallenge(String code) {
        byte[] ascii = getASCIIBytes(code);
        byte[] sha256 = getSHA256(ascii);
        String base64 = getBase64String(sha256);
        base64 = base64.replace("=", "");
        base64 = base64.replace("+", "-");
        base64 = base64.replace("/", "_");
        return base64;
    }
}
