// Stand-in for Kit of the Fabric SDK (not served): a part of the SDK that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
