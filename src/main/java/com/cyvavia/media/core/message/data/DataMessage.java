/*
 * Base for data messages, tagging each one with its type through the superclass.
 */
package com.cyvavia.media.core.message.data;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.io.DataArrayOutputStream;

import java.util.logging.Logger;

public abstract class DataMessage extends Message {

	@SuppressWarnings("unused")
	private final static Logger logger = Logger.getLogger(DataMessage.class.getName());

	/**
	 * Each message gets its own new stream at construction, for subclasses to write their data
	 * into.
	 */
	protected final DataArrayOutputStream daos = new DataArrayOutputStream();
	
	public DataMessage(MessageType type) {
		super(type);
	}

}
