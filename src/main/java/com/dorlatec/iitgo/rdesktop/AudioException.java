package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;

/** An error of the sound decoder. */
class AudioException extends IOException {

	AudioException(String message) {
		super(message);
	}
}
