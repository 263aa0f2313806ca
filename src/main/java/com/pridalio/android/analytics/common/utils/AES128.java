package com.pridalio.android.analytics.common.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 128bit 로 문자열을 암호화/복호화 한다.
 * 키는 seed 문자열의 SHA-256 digest 앞 16 byte 이므로 같은 seed 는 어디서나 같은 키가 된다.
 * 암호문은 줄바꿈 없는 Base64 한 줄이다.
 */
public class AES128
{
    /**
     * ECB with no IV: the same seed and text always give the same ciphertext, so equal plaintexts
     * can be spotted in output.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String seed, String text) throws Exception
    {
        byte[] result = getCipher(Cipher.ENCRYPT_MODE, seed).doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String text) throws Exception
    {
        // Input that is not valid Base64, or not encrypted under this seed, throws here instead of
        // returning text.
        byte[] result = getCipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(result, "UTF-8");
    }

    private static Cipher getCipher(int mode, String seed) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 of the 32 digest bytes make the 128-bit AES key.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
