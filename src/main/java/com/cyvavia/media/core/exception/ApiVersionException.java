/*
 * Checked exception of kind API_VERSION that also holds the ApiVersion given to its constructor,
 * returned unchanged by getApiVersion.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.errortype.ErrorType;

public class ApiVersionException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.API_VERSION;
    
    protected final ApiVersion apiVersion;
    
    public ApiVersionException(final ApiVersion apiVersion)
    {
        super(ERROR_TYPE);
        this.apiVersion = apiVersion;
    }
    
    /**
     * Takes the message first and the version second; the message becomes getMessage().
     */
    public ApiVersionException(final String message, final ApiVersion apiVersion)
    {
        super(ERROR_TYPE, message);
        this.apiVersion = apiVersion;
    }
    
    public ApiVersion getApiVersion()
    {
        return apiVersion;
    }
}
