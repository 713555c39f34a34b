// Plain stand-in of Fabric's Kit for this build: the base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
