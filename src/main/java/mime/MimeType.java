/*
 * Splits a MIME type string into type and subtype when constructed and keeps the full string;
 * subclasses still supply the charset, the content length and the writing.
 */
package mime;

/**
 * Abstract typed body that keeps its MIME type split into type and subtype.
 */
public abstract class MimeType implements TypedBody {

    private final String fullType;
    private final String type;
    private final String subtype;

    public MimeType(String mimeType) {

        if (mimeType == null) {
            throw new IllegalArgumentException("MIME type may not be null");
        }

        this.fullType = mimeType;
        // Only the first slash splits, so "a/b/c" gives "a" and "b/c"; without a slash the whole
        // string is the type and the subtype is null.
        int index = mimeType.indexOf('/');
        if (index != -1) {
            this.type = mimeType.substring(0, index);
            this.subtype = mimeType.substring(index + 1);
        } else {
            this.type = mimeType;
            this.subtype = null;
        }
    }

    @Override
    public String getMimeType() {
        return fullType;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSubtype() {
        return subtype;
    }
}
