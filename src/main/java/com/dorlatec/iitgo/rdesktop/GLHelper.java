/*
 * Builds the direct buffers and linked shader programs that GLView hands to GLES20. On any compile
 * or link failure the failed object is deleted and a GLException carrying the GL info log is
 * thrown.
 */
package com.dorlatec.iitgo.rdesktop;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** OpenGL ES 2 helpers for GLView: direct native-order buffers and shader programs. */
class GLHelper {

	/**
	 * Four bytes per float, so a count of 6 allocates 24 bytes; GLES20 needs direct buffers in the
	 * platform's native byte order.
	 */
	static FloatBuffer createFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	static FloatBuffer createFloatBuffer(float[] data) {
		FloatBuffer b = createFloatBuffer(data.length);
		// Rewinds to 0 after the put, so GL reads from the first value and not from past the end.
		b.put(data).position(0);
		return b;
	}

	static IntBuffer createIntBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	/** Compiles both shaders and links them; returns the program handle. */
	static int loadProgram(String vertexSrc, String fragmentSrc) throws GLException {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A status of 0 means the link failed. The log is read before glDeleteProgram, while the
		// handle is still valid.
		if (status[0] == 0) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new GLException("Program link failed: " + log);
		}
		return program;
	}

	/**
	 * Returns the shader handle, which loadProgram attaches straight away; a compile status of 0
	 * deletes the shader and throws with its log.
	 */
	private static int loadShader(int type, String src) throws GLException {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, src);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new GLException("Shader compile failed: " + log);
		}
		return shader;
	}
}
