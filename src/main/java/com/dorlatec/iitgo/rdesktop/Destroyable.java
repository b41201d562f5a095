package com.dorlatec.iitgo.rdesktop;

/**
 * An object (activity) that can tell whether it has been destroyed.
 */
interface Destroyable {
	boolean isDestroyed();
}
