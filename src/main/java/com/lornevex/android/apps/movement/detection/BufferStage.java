/*
 * A Stage whose constructor builds two empty lists and keeps neither.
 */
package com.lornevex.android.apps.movement.detection;

import java.util.ArrayList;

public class BufferStage extends Stage {
    public BufferStage() {
        new ArrayList<Double>();
        new ArrayList<Float>();
    }
}
