/*
 * Product identifiers for the two in-app purchases, continue and premium.
 */
package eu.zentetix.numix.config;

public class NMXSKU {
    public static final String SKU_CONTINUE = "eu.zentetix.numix.continue";
    public static final String SKU_PREMIUM = "eu.zentetix.numix.premium";

}
