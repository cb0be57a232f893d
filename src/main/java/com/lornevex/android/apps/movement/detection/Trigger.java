package com.lornevex.android.apps.movement.detection;

/**
 * base class for all possible triggers for a movement
 * 
 */
public abstract class Trigger {

}
