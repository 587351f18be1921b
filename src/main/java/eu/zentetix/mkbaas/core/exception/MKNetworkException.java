package eu.zentetix.mkbaas.core.exception;

/**
 * Unchecked MKException subtype for a network failure; the status is 0 when there was no
 * response.
 */
public class MKNetworkException extends MKException {

    private int status;

    public MKNetworkException(String message, int status) {
        super(message);
        this.status = status;
    }
}
