package app.cli;

/**
 * The outcome of checking a client file: whether it failed, the client id found twice, and for
 * a parse failure the id of the last client read before it.
 */
public class CliParseResult {
    private boolean error;
    private String duplicateId;
    private String errorMessage;

    public CliParseResult() {
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /** Null when no client is repeated. */
    public String getDuplicateId() {
        return duplicateId;
    }

    public void setDuplicateId(String duplicateId) {
        this.duplicateId = duplicateId;
    }

    /** Null when no client was read before the failure. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
