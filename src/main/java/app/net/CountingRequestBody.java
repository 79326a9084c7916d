/*
 * Multipart request body that reports upload progress by wrapping the output stream it is written
 * to and counting bytes as they pass through.
 */
package app.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.multipart.MultipartEntity;

public class CountingRequestBody extends MultipartEntity {
	
    public interface ProgressListener {
        /**
         * Receives the running total of bytes written so far, not the size of the last write.
         */
        void onProgress(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long bytesWritten;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Counts only after the underlying write returns, so a write that throws is not
            // counted; writes of 100 then 50 bytes report 100 then 150.
            out.write(buffer, offset, length);
            bytesWritten += length;
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }
    }

	private final ProgressListener listener;

    public CountingRequestBody(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

	@Override
	public void writeTo(OutputStream outstream) {
        // A new counting stream is made per call, so each writeTo starts again from zero.
        super.writeTo(new CountingOutputStream(outstream, listener));
	}
}
