/*
 * Base unchecked exception for the library, created with or without a message.
 */
package eu.zentetix.mkbaas.core.exception;

public class MKException extends RuntimeException {

    public MKException(){

    }

    public MKException(String detailMessage) {
        super(detailMessage);
    }

}
