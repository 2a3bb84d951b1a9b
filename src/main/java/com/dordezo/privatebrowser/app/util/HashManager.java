/*
 * Produces lowercase hexadecimal MD5 digests, either of a string or of an object's Java
 * serialization bytes; both return null if hashing fails.
 */
package com.dordezo.privatebrowser.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashManager {

    public static String MD5(String str) {
        String result = null;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // where that charset differs.
            byte[] digest = md.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3)); // 0x100 keeps a leading zero, giving two hex digits per byte
            }
            // Sixteen digest bytes give a 32-character string; for example, byte 0x0A becomes
            // 0x10A, then "10a", then "0a".
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String MD5(Serializable serObject) {
        String result = null;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // The serialized form is hashed, so objects hash equal only when they serialize to
            // identical bytes, including class metadata and field order.
            oos.writeObject(serObject);
            byte[] digest = md.digest(baos.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3)); // 0x100 keeps a leading zero, giving two hex digits per byte
            }
            result = sb.toString();
        }  catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
