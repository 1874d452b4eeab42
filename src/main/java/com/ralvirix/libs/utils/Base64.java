/*
 * Converts between bytes and standard Base64 text with java.util.Base64, turning the decoder's
 * IllegalArgumentException into an IOException so both methods report failure as IOException.
 */
package com.ralvirix.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Standard Base64 on java.util.Base64. Decoding skips characters outside the alphabet (line breaks).
 */
public class Base64 {

    public static byte[] decode(byte[] source) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String encodeFromFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0, n;
            // A single read may fill only part of the buffer, so reading repeats until the buffer
            // is full or the stream ends.
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1)
                off += n;
        } finally {
            in.close();
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
