package com.cyvavia.media.core.message;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.io.IOException;
import java.sql.SQLException;

public abstract class ErrorMessage extends ControlMessage {

    protected final ErrorType errorType;
    protected final String reason;

    /**
     * Create a new error message
     *
     * @param messageType Message type
     * @param errorType Error type
     */
    public ErrorMessage(MessageType messageType, ErrorType errorType) {
        this(messageType, errorType, (String) null);
    }

    /**
     * Create a new error message
     *
     * @param messageType Message type
     * @param errorType Error type
     * @param reason Reason
     */
    public ErrorMessage(MessageType messageType, ErrorType errorType, String reason) {
        super(messageType);
        this.errorType = errorType;
        this.reason = reason;
    }

    /**
     * Create a new error message
     *
     * @param messageType Message Type
     * @param e Exception
     */
    public ErrorMessage(MessageType messageType, AgisMediaException e) {
        this(messageType, e.getErrorType(), e.getMessage());
    }

    /**
     * Create a new error message
     *
     * @param messageType Message Type
     * @param e Exception
     */
    public ErrorMessage(MessageType messageType, IOException e) {
        this(messageType, ErrorType.IO, e.getMessage());
    }

    /**
     * Create a new error message
     *
     * @param messageType Message Type
     * @param e Exception
     */
    public ErrorMessage(MessageType messageType, InterruptedException e) {
        this(messageType, ErrorType.INTERRUPTED, e.getMessage());
    }

    /**
     * Create a new error message
     *
     * @param messageType Message Type
     * @param e Exception
     */
    public ErrorMessage(MessageType messageType, SQLException e) {
        this(messageType, ErrorType.SQL, e.getMessage());
    }

    /**
     * Return the error type
     *
     * @return ErrorType
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Return a reason
     *
     * @return Reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * Return a safe version of the reason (if a reason has been ommitted, this won't return null)
     *
     * @return Reason string
     */
    public String getSafeReason() {
        return reason == null ? "" : reason;
    }
}
