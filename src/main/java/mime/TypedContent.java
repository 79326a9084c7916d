package mime;

/**
 * Interface for objects that contain binary data identified by a mime type.
 */
public interface TypedContent {

    /**
     * Get the first part of a MIME type, E.g. image/png
     * this methods returns "image".
     */

    String getType();

    /**
     * Get the second part of a MIME type, E.g. image/png
     * this methods returns "png".
     */
    String getSubtype();

    /**
     * Get MIME type of the stored data
     */
    String getMimeType();

    /**
     * Get length of the stored data in bytes
     */
    long getContentLength();
}
