/*
 * Exception that carries only a message, with two preset messages for a missing user or a missing
 * account.
 */
package eu.zentetix.mkbaas.core;

public class MKError extends Exception {
    public final static String ERROR_USER_NOT_FOUND = "No user founded associated with this account";
    public final static String ERROR_ACCOUNT_NOT_FOUND = "ZenteTix account not founded in the device";

    public MKError(String pMessage) {
        super(pMessage);
    }
}
