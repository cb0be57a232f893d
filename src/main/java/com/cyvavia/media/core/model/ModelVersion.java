package com.cyvavia.media.core.model;

import com.cyvavia.media.core.exception.ModelVersionException;
import com.cyvavia.media.util.version.Version;

/**
 * Class that represents a Model Version usually stored in the about table of
 * the database
 */
public class ModelVersion extends Version
{
    public ModelVersion(int major, int minor, int patch)
    {
        super(major, minor, patch);
    }

    /**
     * Parses with Version.fromString and copies major, minor and patch into a ModelVersion.
     */
    public static ModelVersion fromString(String source)
    {
        Version version = Version.fromString(source);
        return new ModelVersion(version.getMajor(), version.getMinor(), version.getPatch());
    }

    /**
     * This is used by the software to verify a ModelVersion number is not newer
     * than the software's ModelVersion
     *
     * @param softwareModelVersion the model version of the software
     * @param modelVersion the model version of the file and/or database
     *
     * @throws ModelVersionException if the software does not recognize whats in
     * the model
     */
    public static void verifyNotNewer(ModelVersion softwareModelVersion,
                                      ModelVersion modelVersion) throws ModelVersionException
    {
        // compare version numbers
        CompareResult result = softwareModelVersion.compare(modelVersion);

        // Only NEWER_MAJOR is rejected. Every other CompareResult lets the model open, so
        // verifyNotNewer never throws for them.
        switch (result)
        {
            case NEWER_MAJOR:
                // Not ok
                throw new ModelVersionException("Model version is newer than software's version",
                                                modelVersion);
            default:
                // Ok
                break;
        }
    }
}
