/*
 * Marker type for data a state produces; it declares no methods.
 */
package com.cyvavia.media.util.statemachine;

public interface StateOutput
{
}
