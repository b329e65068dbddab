/*
 * An empty interface: implementing it requires no methods.
 */
package com.valritro.gifmaker.base;

public interface LifecycleNotifier {
}
