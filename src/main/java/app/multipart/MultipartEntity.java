package app.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mime.FileBody;
import mime.TypedBody;

/**
 * A multipart/form-data request body: one part per addPart, in order, each with its name, the
 * file name of a FileBody, and its content type. It can be written more than once, and its
 * length is known before it is written.
 */
public class MultipartEntity extends AbstractHttpEntity {

    private final String boundary = UUID.randomUUID().toString();
    private final List<String> names = new ArrayList<>();
    private final List<TypedBody> bodies = new ArrayList<>();

    public MultipartEntity() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addPart(String name, TypedBody body) {
        names.add(name);
        bodies.add(body);
    }

    /**
     * The part's boundary line and headers, up to the blank line before its content.
     */
    private byte[] header(int index) {
        TypedBody body = bodies.get(index);
        StringBuilder header = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(names.get(index)).append('"');
        if (body instanceof FileBody) {
            header.append("; filename=\"").append(((FileBody) body).getFilename()).append('"');
        }
        header.append("\r\nContent-Type: ").append(body.getMimeType());
        if (body.getCharset() != null) {
            header.append("; charset=").append(body.getCharset());
        }
        return header.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] closing() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public long getContentLength() {
        long length = closing().length;
        for (int i = 0; i < bodies.size(); i++) {
            // Each part's content is followed by CRLF.
            length += header(i).length + bodies.get(i).getContentLength() + 2;
        }
        return length;
    }

    /**
     * Declares no checked exception, like TypedBody: a failed write is rethrown unchecked.
     */
    @Override
    public void writeTo(OutputStream outstream) {
        try {
            for (int i = 0; i < bodies.size(); i++) {
                outstream.write(header(i));
                bodies.get(i).writeTo(outstream);
                outstream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            outstream.write(closing());
            outstream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() {
        throw new UnsupportedOperationException("A multipart body is only written");
    }
}
