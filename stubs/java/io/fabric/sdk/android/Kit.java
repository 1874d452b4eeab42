// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no registry serves: only the members
// this app calls. A kit started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
