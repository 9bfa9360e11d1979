// Stand-in for the Kingdee Cosmic platform: an error found while saving metadata.
package kd.bos.metadata.exception;

public class ErrorInfo {

    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
