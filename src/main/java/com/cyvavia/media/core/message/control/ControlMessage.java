/*
 * Encodes control messages as UTF-8 JSON through one shared Gson instance; subclass fromValue
 * methods decode bytes with toJavaString, so both directions rely on the same CHARSET.
 */
package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.gson.GsonHelper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

public abstract class ControlMessage extends Message {
	public static final Charset CHARSET = StandardCharsets.UTF_8;
	protected static final Gson GSON = GsonHelper.newGson();
	
	public ControlMessage(MessageType messageType) {
		super(messageType);
	}
	
	public static String toJavaString(byte[] bytes) {
		return new String(bytes, CHARSET);
	}
	
	@Override
	public byte[] toValue() {
		// Gson serializes the runtime class, so subclass fields are included in the bytes.
		return GSON.toJson(this).getBytes(CHARSET);
	}
}
