/*
 * Splits the shared sample list into chunks at gaps of 4000 or more and moves the unprocessed
 * samples of each chunk with at least 8 entries into trackedSamples. It then leaves only the last
 * chunk in samples, so that chunk can keep growing on the next pass.
 */
package com.lornevex.android.apps.movement.detection;

import com.lornevex.android.apps.movement.MovementService;
import com.lornevex.android.apps.movement.TimedSample;

import java.util.ArrayList;

public class SessionGrouper extends Stage {
    public void groupSamples(int tailSize) {

        ArrayList<ArrayList<TimedSample>> chunks = new ArrayList<ArrayList<TimedSample>>();
        ArrayList<TimedSample> currentChunk = new ArrayList<TimedSample>();
        // Consecutive samples less than 4000 apart share a chunk; a later one opens the next chunk.
        for (TimedSample sample : MovementService.samples) {
            if (currentChunk.size() == 0
                    || sample.timestamp
                            - currentChunk.get(currentChunk.size() - 1).timestamp < 4000) {
                currentChunk.add(sample);
            } else {
                chunks.add(currentChunk);
                currentChunk = new ArrayList<TimedSample>();
                currentChunk.add(sample);
            }
        }
        chunks.add(currentChunk);

        // Timestamps 0, 1000 and 6000 give chunks [0, 1000] and [6000]; both hold fewer than 8 and
        // are skipped.
        for (ArrayList<TimedSample> chunk : chunks) {
            if (chunk.size() < 8) { // minimum acceptable count
                continue;
            }
            for (TimedSample toAdd : chunk) {
                // The processed flag stops a sample kept in the last chunk from being added to
                // trackedSamples again on a later pass.
                if (!toAdd.getProcessed()) {
                    toAdd.markProcessed();
                    MovementService.trackedSamples.add(toAdd);
                }
            }
        }

        // chunks always holds at least one list, even when samples was empty, so the get below
        // stays in range.
        MovementService.samples.clear();
        // keep only the last chunk for the next pass
        for (TimedSample stillHere : chunks.get(chunks.size() - 1)) {
            MovementService.samples.add(stillHere);
        }
    }
}
