package core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of request texts (the tokens the server checks). */
public class HashUtils {

    /** The MD5 digest of the text's UTF-8 bytes. */
    public static byte[] digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }
}
