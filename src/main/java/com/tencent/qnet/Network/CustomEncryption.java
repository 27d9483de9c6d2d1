/*
 * Supplies what QNetHttp uses to protect and sign requests. It derives a fixed 16-byte key by a
 * chained XOR over constants, makes a random 20-character salt, and builds a hex signature from
 * two CRC32 checksums.
 */
package com.tencent.qnet.Network;

import java.util.Random;

public class CustomEncryption {
    /**
     * 算法说明：
     * 1. 提取出一个字节数组，取出中间可用字节，组合成16字节的aes key数组；
     * 2. 使用aes128 ecb加密需要传输的数据，把加密后的编码成base64；
     */

    /**
     * 从array_bytes中取出中间16字节key
     *
     * @return aes_key字节数组
     */
    public static byte[] getAESKey() {
        // Starts all-zero, and only constants feed the loop, so every call returns the same key.
        byte[] array_bytes = new byte[40];
        byte[] aes_key = new byte[16];

        byte last_value = 57;
        int count = 0;
        for (int i = 0; i < 37; ++i) {
            if ((i > 10) && (i < 27)) {
                if (i % 2 == 0) {
                    array_bytes[i] = (byte) ((array_bytes[i] ^ 0x19) & 0xFF);
                } else {
                    array_bytes[i] = (byte) ((array_bytes[i] ^ 0x63) & 0xFF);
                }
            }

            // Each byte is XORed with the previous result, starting from 57, so every key byte
            // depends on all earlier ones; swapping these steps with the masking above changes the
            // key.
            array_bytes[i] = (byte) ((last_value ^ array_bytes[i]) & 0xFF);
            last_value = array_bytes[i];
            if ((i > 10) && (i < 27)) {
                aes_key[count] = array_bytes[i];
                ++count;
            }
        }
        return aes_key;
    }


    /**
     * 获取20byte的随机字符串
     */
    public static String getRandom20bytesSalt() {
        String chars = "abcdefghijklkopqrstuwxyzQWERTUYANBVDINHY!@#$%^&*()_+-=<>?,.ABCDREFGHJJKLAETGTGV";
        String dest = "";

        Random rand = new Random();
        // Draws 20 characters from the ASCII pool with java.util.Random, so the salt is also 20
        // bytes long.
        for (int i = 0; i < 20; ++i) {
            dest += chars.charAt(rand.nextInt(chars.length()));
        }
        return dest;
    }

    /**
     * 生成包信息签名
     *
     * @param timestamp 时间戳
     * @param app_version
     * @param args
     */
    public static String createEncInfoSign(String timestamp, String app_version, String args) {
        String signStringCheck = timestamp + app_version + args;
        String signStringVerify = timestamp + args + app_version + "_qnet_sign";
        long signCheckCode = CommonEncryption.getCrc32(signStringCheck);
        long signVerifyCode = CommonEncryption.getCrc32(signStringVerify);
        // %X has no zero padding, so each checksum gives 1 to 8 hex digits; for example, checksums
        // 0x1A and 0xFF yield "1AFF".
        return String.format("%X%X", signCheckCode, signVerifyCode);
    }
}
