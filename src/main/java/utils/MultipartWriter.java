/*
 * Writes a multipart/form-data body onto a DataOutputStream in call order: writeStart, then any
 * number of writeField and writeFile parts, then writeEnd, which adds the closing boundary and
 * flushes. Each part's continuation flag says whether to first end the previous part with CRLF and
 * a boundary, so it is false only for the part right after writeStart.
 */
package utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a multipart/form-data body part by part. The first part follows writeStart's opening
 * boundary; each later part (continuation = true) first closes the one before with a boundary.
 */
public class MultipartWriter {

    private static final String CRLF = "\r\n";

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        out.writeBytes("--" + boundary + CRLF);
    }

    public static void writeField(DataOutputStream out, String boundary, String name, String value,
                                  boolean continuation) throws IOException {
        if (continuation) out.writeBytes(CRLF + "--" + boundary + CRLF);
        // DataOutputStream.writeBytes keeps only the low byte of each char, so the field name must
        // be ASCII; the value itself is encoded as UTF-8.
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
        out.write(value.getBytes("UTF-8"));
    }

    public static void writeFile(DataOutputStream out, String boundary, String header, String mimeType,
                                 InputStream in, boolean continuation) throws IOException {
        if (continuation) out.writeBytes(CRLF + "--" + boundary + CRLF);
        out.write((header + CRLF + "Content-Type: " + mimeType + CRLF + CRLF).getBytes("UTF-8"));
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // The input stream is closed here even when a write throws, so the caller hands it
            // over and must not reuse it.
            in.close();
        }
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
        out.flush();
    }
}
