/*
 * Builds a multipart upload entity from a temporary file part and a text part and writes it to
 * memory. It checks that the byte count matches both the declared content length and the last
 * count the progress callback reported. It then splits the body on the boundary taken from the
 * content type and compares each part's headers and content byte for byte.
 */
package app.multipart;

import static org.junit.Assert.assertEquals;

import app.net.CountingRequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mime.FileBody;
import mime.StringBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartEntityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadBodyHoldsEachPartWithinItsDeclaredLength() throws Exception {
        File zip = folder.newFile("R1_1000.zip");
        byte[] zipBytes = {'P', 'K', 3, 4, 0, (byte) 0xff, '\r', '\n'};
        Files.write(zip.toPath(), zipBytes);
        // Single-element array so the lambda can store the latest count, since a captured local
        // must be effectively final.
        long[] written = {0};

        // The entity ZipUploadTask.uploadZip builds; once ZipUploadTask compiles, go through it.
        MultipartEntity entity = new CountingRequestBody(num -> written[0] = num);
        entity.addPart("uploadedfile", new FileBody(zip));
        entity.addPart("path", new StringBody("../alice/reception/"));
        long declared = entity.getContentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        assertEquals(declared, out.size());
        assertEquals(declared, written[0]);
        String type = entity.getContentType().getValue();
        assertEquals("multipart/form-data", type.substring(0, type.indexOf(';')));
        // 9 is the length of "boundary=", so the boundary is everything after it to the end of the
        // header value.
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps every byte to exactly one char, so the file's raw bytes survive the
        // round trip into a String unchanged.
        String[] parts = new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("--" + boundary);
        // Split keeps the piece before the first delimiter and drops trailing empty ones, so two
        // parts give four pieces, the last being the closing "--" and line break.
        assertEquals(4, parts.length);
        assertEquals("--\r\n", parts[3]);
        assertPart(parts[1], "name=\"uploadedfile\"; filename=\"R1_1000.zip\"",
                "application/octet-stream", new String(zipBytes, StandardCharsets.ISO_8859_1));
        assertPart(parts[2], "name=\"path\"", "text/plain; charset=UTF-8", "../alice/reception/");
    }

    /**
     * Each piece between delimiters starts with the line break that ends the delimiter line and
     * ends with the one before the next delimiter.
     */
    private static void assertPart(String part, String disposition, String type, String content) {
        assertEquals("\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: " + type
                + "\r\n\r\n" + content + "\r\n", part);
    }
}
