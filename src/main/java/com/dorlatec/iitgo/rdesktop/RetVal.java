package com.dorlatec.iitgo.rdesktop;

/**
 * Receives a value found by a call (an out-parameter).
 */
interface RetVal<T> {
	void setValue(T value);
}
