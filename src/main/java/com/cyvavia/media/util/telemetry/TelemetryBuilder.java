/*
 * Collects telemetry values one at a time and then produces a Telemetry from them. Each setter
 * returns the builder, so calls can be chained, and any value not set stays null.
 */
package com.cyvavia.media.util.telemetry;

import com.cyvavia.media.util.camera.angleofview.AngleOfView;
import com.cyvavia.media.util.camera.depthoffield.DepthOfField;
import com.cyvavia.media.util.coordinates.Coordinates;

public class TelemetryBuilder
{
    /**
     * Every field starts as null, so build() can be called with any subset of values set.
     */
    protected AngleOfView angleOfView = null;
    protected Coordinates coordinates = null;
    protected DepthOfField depthOfField = null;
    protected Float direction = null;
    protected String location = null;
    protected Double elevation = null;

    /**
     * Each call makes a new Telemetry from the current values, so the builder can be changed and
     * reused between builds. Objects passed in are shared by reference, not copied.
     */
    public Telemetry build()
    {
        // The constructor takes elevation before location, which is the reverse of the field order
        // in this class.
        Telemetry result = new Telemetry(angleOfView, coordinates, depthOfField, direction, elevation, location);
        return (result);
    }

    public AngleOfView getAngleOfView()
    {
        return (angleOfView);
    }

    public TelemetryBuilder setAngleOfView(AngleOfView angleOfView)
    {
        this.angleOfView = angleOfView;
        return (this);
    }

    public TelemetryBuilder setCoordinates(Coordinates coordinates)
    {
        this.coordinates = coordinates;
        return (this);
    }

    public TelemetryBuilder setDepthOfField(DepthOfField depthOfField)
    {
        this.depthOfField = depthOfField;
        return (this);
    }

    public TelemetryBuilder setDirection(Float direction)
    {
        this.direction = direction;
        return (this);
    }

    public TelemetryBuilder setElevation(Double elevation)
    {
        this.elevation = elevation;
        return (this);
    }

    public TelemetryBuilder setLocation(String location)
    {
        this.location = location;
        return (this);
    }
}
