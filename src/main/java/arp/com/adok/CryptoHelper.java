package arp.com.adok;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The payload encoding of the SDK's protocol: AES/CBC with the key md5(SecretKey) and a random IV
// sent before the cipher text, all in one line of Base64. The server uses the same.
public class CryptoHelper {

    static final String SecretKey = "YOUR_SECRET_KEY";

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(enc, 0, all, iv.length, enc.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String text) throws Exception {
        byte[] all = Base64.decode(text, Base64.NO_WRAP);
        byte[] iv = new byte[16];
        System.arraycopy(all, 0, iv, 0, iv.length);
        return cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, iv.length, all.length - iv.length);
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(SecretKey.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
