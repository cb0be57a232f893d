/*
 * Fires when MovementService.samples is empty or the new timestamp is more than 350 past the last
 * stored one; with the last at 1000, 1350 gives false and 1351 gives true.
 */
package com.lornevex.android.apps.movement.detection;

import com.lornevex.android.apps.movement.MovementService;

public class GapTrigger extends Trigger {

    public boolean detect(float[] fusedOrientation, long timestamp) {

        if (MovementService.samples.size() == 0) {
            return true;
        } else if (timestamp - MovementService.samples.get(MovementService.samples.size() - 1).timestamp > 350) {
            return true;
        }

        return false;

    }

}
