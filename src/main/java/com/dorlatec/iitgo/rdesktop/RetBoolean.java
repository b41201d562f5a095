/*
 * A mutable flag that a callee sets with setValue and the caller reads back with isTrue.
 */
package com.dorlatec.iitgo.rdesktop;

/**
 * A boolean out-parameter.
 */
class RetBoolean {
	private boolean value;

	RetBoolean(boolean value) {
		this.value = value;
	}

	void setValue(boolean value) {
		this.value = value;
	}

	boolean isTrue() {
		return value;
	}
}
