/*
 * An MKException subtype that must be created with a message.
 */
package eu.zentetix.mkbaas.core.exception;

public class MKHostException extends MKException {

    public MKHostException(String message){
        super(message);
    }
}
