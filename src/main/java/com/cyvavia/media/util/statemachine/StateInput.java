/*
 * Marker type for data passed into a state; it declares no methods.
 */
package com.cyvavia.media.util.statemachine;

public interface StateInput
{
}
