/*
 * Wraps Android Base64, SecureRandom, javax.crypto and CRC32 as static helpers for the network
 * classes. The key spec and cipher take algorithm names kept as XOR-masked byte arrays that are
 * unmasked on each call. aes128EcbEncrypt combines getSkeySpec and getCipher, encrypts the message
 * and returns Base64 text.
 */
package com.tencent.qnet.Network;

import android.util.Base64;

import com.tencent.qnet.Utils.LogUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CommonEncryption {
    /**
     * Base64.DEFAULT breaks the output into lines of 76 characters and ends it with a newline.
     */
    public static String base64Encode(byte[] src) {
        return Base64.encodeToString(src, Base64.DEFAULT);
    }

    public static byte[] base64Decode(String src) {
        return Base64.decode(src, Base64.DEFAULT);
    }

    /**
     * Fills 20 bytes from a SHA1PRNG SecureRandom, or returns null if that generator cannot be
     * obtained.
     */
    public static byte[] generate128BitsKey() {
        try {
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            byte[] skey = new byte[20];
            rnd.nextBytes(skey);
            return skey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SecretKeySpec getSkeySpec(byte[] aes_key) {
        //算法名以异或后的字节保存，这里把密文预先写好
        byte encAlg[] = {113, 117, 99};
        // Each stored byte is XORed with 0x30 to rebuild the algorithm name; the key bytes are
        // passed through unchanged.
        byte tempAlg[] = new byte[encAlg.length];
        for (int i = 0; i < encAlg.length; ++i) {
            tempAlg[i] = (byte)(encAlg[i] ^ 0x30);
        }
        String Algorithm = new String(tempAlg);
        return new SecretKeySpec(aes_key, Algorithm);
    }

    public static Cipher getCipher() {
        //算法名以异或后的字节保存，这里把密文预先写好
        byte encAlg[] = {112, 116, 98, 30, 116, 114, 115, 30, 97, 122, 114, 98, 4, 97, 80, 85, 85, 88, 95, 86};
        byte tempAlg[] = new byte[encAlg.length];
        for (int i = 0; i < encAlg.length; ++i) {
            tempAlg[i] = (byte)(encAlg[i] ^ 0x31);
        }
        String Algorithm = new String(tempAlg);
        // Stays null if the transformation or its padding is unavailable, so callers must handle a
        // null result.
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(Algorithm);
        } catch (NoSuchAlgorithmException ae) {
            ae.printStackTrace();
        } catch (NoSuchPaddingException pe) {
            pe.printStackTrace();
        }
        return cipher;
    }

    public static String aes128EcbEncrypt(byte[] aes_key, String aes_message) {
        String enc_message = null;
        try {
            SecretKeySpec skeySpec = getSkeySpec(aes_key);
            Cipher cipher = getCipher();

            // A null cipher, an unusable key or a null message throws at this point or below; the
            // catch logs it and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(aes_message.getBytes());

            enc_message = base64Encode(encrypted);
        } catch(Exception e) {
            LogUtil.qnetLogError("aes encode exception : " + e.getMessage());
        }
        return enc_message;
    }

    /**
     * Returns the unsigned 32-bit checksum, from 0 to 4294967295, in a long, computed over the
     * bytes of src in the default charset.
     */
    public static long getCrc32(String src) {
        CRC32 crc32 = new CRC32();
        crc32.update(src.getBytes());
        return crc32.getValue();
    }
}
