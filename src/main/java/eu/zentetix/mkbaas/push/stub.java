/*
 * Empty public class in the push package, with no members.
 */
package eu.zentetix.mkbaas.push;

public class stub {
}
