package mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.FileUtils;

/**
 * A file sent as application/octet-stream under its own name. The file is read afresh on each
 * write, so a body can be written again.
 */
public class FileBody extends MimeType {

    private final File file;

    public FileBody(File file) {
        super("application/octet-stream");
        this.file = file;
    }

    public String getFilename() {
        return file.getName();
    }

    @Override
    public String getCharset() {
        return null;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    /**
     * A read or write failure is rethrown unchecked, so the upload ends instead of sending a short
     * body.
     */
    @Override
    public void writeTo(OutputStream outputStream) {
        try (InputStream in = new FileInputStream(file)) {
            FileUtils.copyStream(in, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
