package com.cyvavia.media.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream that writes into a byte array which can be taken and cleared.
 */
public class DataArrayOutputStream extends DataOutputStream {

	public DataArrayOutputStream() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	public void reset() {
		((ByteArrayOutputStream) out).reset();
		written = 0;
	}
}
