/*
 * Holds a fixed set of camera and position readings in final fields and converts them to and from
 * JSON. One Gson built by GsonHelper does the conversion for all instances.
 */
package com.cyvavia.media.util.telemetry;

import com.cyvavia.media.util.camera.angleofview.AngleOfView;
import com.cyvavia.media.util.camera.depthoffield.DepthOfField;
import com.cyvavia.media.util.coordinates.Coordinates;
import com.cyvavia.media.util.gson.GsonHelper;

import com.google.gson.Gson;

public class Telemetry
{
    /**
     * Shared by all instances, so toJson and fromJson always use the same settings.
     */
    protected static final Gson GSON = GsonHelper.newGson();
    protected final AngleOfView angleOfView;
    protected final Coordinates coordinates;
    protected final DepthOfField depthOfField;
    /**
     * Boxed types let a reading be absent (null) rather than zero.
     */
    protected final Float direction;
    protected final Double elevation;
    protected final String location;

    public Telemetry(AngleOfView angleOfView, Coordinates coordinates, DepthOfField depthOfField, Float direction,
            Double elevation, String location)
    {
        this.angleOfView = angleOfView;
        this.coordinates = coordinates;
        this.depthOfField = depthOfField;
        this.direction = direction;
        this.elevation = elevation;
        this.location = location;
    }

    /**
     * Returns whatever the shared Gson builds from the string; toJson performs the reverse.
     */
    public static Telemetry fromJson(String json)
    {
        return (GSON.fromJson(json, Telemetry.class));
    }

    public AngleOfView getAngleOfView()
    {
        return (angleOfView);
    }

    public Coordinates getCoordinates()
    {
        return (coordinates);
    }

    public DepthOfField getDepthOfField()
    {
        return (depthOfField);
    }

    public Float getDirection()
    {
        return (direction);
    }

    public Double getElevation()
    {
        return (elevation);
    }

    public String getLocation()
    {
        return (location);
    }

    public String toJson()
    {
        return (GSON.toJson(this));
    }
}
