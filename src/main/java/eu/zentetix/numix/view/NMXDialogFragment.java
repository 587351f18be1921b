/*
 * Declares an empty class that holds no fields or methods.
 */
package eu.zentetix.numix.view;

public class NMXDialogFragment {
}
