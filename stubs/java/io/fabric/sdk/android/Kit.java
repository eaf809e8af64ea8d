/* Stand-in for a Fabric kit (see Fabric). */
package io.fabric.sdk.android;

public abstract class Kit {
}
