/*
 * Base for named add-on modules that are set up with a Context.
 */
package eu.zentetix.mkbaas.core;

import android.content.Context;

public abstract class MKSdkExtension {
    abstract void init(Context ctx);
    abstract String getExtensionName();
}
