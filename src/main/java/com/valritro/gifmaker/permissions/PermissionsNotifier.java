/*
 * Declares a memberless interface, so implementers owe no methods; it only marks a type.
 */
package com.valritro.gifmaker.permissions;

public interface PermissionsNotifier {
}
