package com.lornevex.android.apps.movement.detection;

/**
 * base class for all the possible stages
 * 
 */
public abstract class Stage {

}
