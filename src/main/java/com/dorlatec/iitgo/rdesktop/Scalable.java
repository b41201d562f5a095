package com.dorlatec.iitgo.rdesktop;

/**
 * A view that rescales its own sizes when ScaleLayoutTraits scales the layout.
 */
interface Scalable {
	void scale(float scaleFactor);
}
