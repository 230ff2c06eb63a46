/*
 * Computes the MD5 digest of a stream and writes it as a 32-character lowercase hex string.
 */
package com.example.wondershare.utils;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Md5工具类
 * 
 */
public class MD5Utils {

    /**
     * Reads 1 KB chunks until read returns 0 or -1. Any exception yields null, and the stream is
     * left open for the caller.
     */
    public static String streamToMD5(InputStream in) {
        String md5 = null;
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 定义一个字节数组
            byte[] bt = new byte[1024];
            int byteNumber;

            while ((byteNumber = in.read(bt)) > 0) {
                // 将bt字节中的数据，从0开始，读取byteNumber个字节更新到md
                md.update(bt, 0, byteNumber);
            }

            // 获取16个字节的摘要
            byte[] b = md.digest();

            // 将16个字节数组转换成字符串
             md5 = toHexString(b);

        } catch (Exception e) {
        }
        return md5;
    }

    /**
     * 
     * @MethodName : toHexString
     * @Description: 将16个字节数组转换成字符串
     */
    private static String toHexString(byte[] b) {
        final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask and unsigned shift keep negative bytes in range: byte 0xA7 (-89) gives 'a'
            // then '7'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }

        return sb.toString();

    }
}
