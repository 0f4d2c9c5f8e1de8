/*
 * Single-method abstraction through which callers obtain an OutputStream without knowing its
 * source.
 */
package com.dalrotor.intelligid.addin.utils;

import java.io.OutputStream;

public interface OutputStreamProvider {
	
	public OutputStream getOutputStream();

}
