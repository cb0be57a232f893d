/*
 * Checked exception of kind MODEL_VERISON that also holds the ModelVersion given to its
 * constructor, returned unchanged by getModelVersion.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.model.ModelVersion;

public class ModelVersionException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.MODEL_VERISON;
    
    protected final ModelVersion modelVersion;
    
    public ModelVersionException(final ModelVersion modelVersion)
    {
        super(ERROR_TYPE);
        this.modelVersion = modelVersion;
    }
    
    /**
     * Takes the message first and the version second; the message becomes getMessage() while the
     * version is kept in its own field.
     */
    public ModelVersionException(final String message, final ModelVersion modelVersion)
    {
        super(ERROR_TYPE, message);
        this.modelVersion = modelVersion;
    }
    
    public ModelVersion getModelVersion()
    {
        return modelVersion;
    }
}
