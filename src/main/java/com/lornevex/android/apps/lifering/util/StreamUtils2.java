package com.lornevex.android.apps.lifering.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * I/O helpers.
 */
public class StreamUtils2 {
   public static <T extends OutputStream> T copy(final InputStream pInput, final T pOutput) throws IOException {
   		byte[] buffer = new byte[8192];
	    int count;
	    while ((count = pInput.read(buffer)) != -1) {
	    	pOutput.write(buffer, 0, count);
	    }
	    return pOutput;
   }

	public static <T extends OutputStream> T flushAndClose(final T pOutputStream) throws IOException {		
		if(pOutputStream != null) {
			try {
				pOutputStream.flush();
			} finally {
				 pOutputStream.close();
			}
		}

		return pOutputStream;
	}

	public static <T extends OutputStream> T copyAndClose(final InputStream pInput, final T pOutput) throws IOException {
		try {
			copy(pInput, pOutput);
		} finally {
			try {
				flushAndClose(pOutput);
			} finally {
				pInput.close();
			}
		}

		return pOutput;
	}
}
