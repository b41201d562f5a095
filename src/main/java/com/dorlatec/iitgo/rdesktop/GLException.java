package com.dorlatec.iitgo.rdesktop;

/** An OpenGL ES failure in GLView (not android.opengl.GLException). */
class GLException extends Exception {

	GLException(String message) {
		super(message);
	}
}
