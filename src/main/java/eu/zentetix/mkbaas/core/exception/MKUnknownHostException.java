/*
 * A message-only MKException subtype, separate from MKHostException rather than derived from it.
 */
package eu.zentetix.mkbaas.core.exception;

public class MKUnknownHostException extends MKException {

    public MKUnknownHostException(String message){
        super(message);
    }
}
