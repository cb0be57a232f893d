/*
 * Abstract SensorEventListener base; halt always throws a NullPointerException, as throw null
 * does.
 */
package com.lornevex.android.apps.movement;

import android.hardware.SensorEventListener;

public abstract class StubSensorListener implements SensorEventListener {
   public void halt() {
      throw null;
   }
}
