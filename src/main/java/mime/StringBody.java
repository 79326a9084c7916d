/*
 * Turns a text form field into UTF-8 bytes once, at construction, then reports their count as its
 * length and writes exactly those bytes; a write failure is rethrown unchecked.
 */
package mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text/plain form field, sent as UTF-8.
 */
public class StringBody extends MimeType {

    private final byte[] content;

    public StringBody(String text) {
        super("text/plain");
        // The length counts bytes, not characters: "é" counts 2.
        content = text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public void writeTo(OutputStream outputStream) {
        try {
            outputStream.write(content);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
