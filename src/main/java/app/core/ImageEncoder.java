package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads an (already compressed) image stream into the bytes that are stored. */
public class ImageEncoder {

    private InputStream input;
    private int quality;

    public void setInput(InputStream input) {
        this.input = input;
    }

    /** 0 keeps the bytes as they come. */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public byte[] getOutput() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        input.close();
        return out.toByteArray();
    }
}
