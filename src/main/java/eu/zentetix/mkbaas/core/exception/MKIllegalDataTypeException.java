/*
 * Extends RuntimeException directly, so handlers that catch MKException will not catch it.
 */
package eu.zentetix.mkbaas.core.exception;

public class MKIllegalDataTypeException extends RuntimeException {

    public MKIllegalDataTypeException(String message){
        super(message);
    }

}
