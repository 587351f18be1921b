/*
 * Empty public class: it declares no fields, constructors or methods.
 */
package eu.zentetix.mkbaas.core;

public class MKCrosspromoFullScreenProvider {
}
