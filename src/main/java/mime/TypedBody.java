package mime;

import java.io.OutputStream;

/**
 * Typed content that can be written to an output stream.
 */
public interface TypedBody extends TypedContent {

    String getCharset();
    /**
     * Declares no checked exception, so implementations handle I/O failures themselves.
     */
    void writeTo(final OutputStream outputStream);
}
