package com.dorlatec.iitgo.rdesktop;

/**
 * Marks a view group that scales its own children, so ScaleLayoutTraits does not descend into it.
 */
interface ScaledLayoutMarker {
}
