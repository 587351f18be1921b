package eu.zentetix.mkbaas.core.exception;

/**
 * Unchecked MKException subtype for a failed HTTP request; the status is 0 when there was no
 * response.
 */
public class MKHttpException extends MKException {

    private int status;

    public MKHttpException(String message) {
        super(message);
    }

    public MKHttpException(String message, int status) {
        super(message);
        this.status = status;
    }
}
