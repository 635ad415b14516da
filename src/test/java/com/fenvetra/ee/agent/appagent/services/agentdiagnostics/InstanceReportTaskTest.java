/*
 * Fills a ReferenceHolder with thirty Scored objects and checks that collectReferences returns
 * weak references to exactly the ten with the highest scores.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class InstanceReportTaskTest {

    private static final class Scored implements ReferencedObject {
        private final int score;
        private final int hash;

        Scored(int score, int hash) {
            this.score = score;
            this.hash = hash;
        }

        public int score() {
            return score;
        }

        public int hashCode() {
            return hash;
        }
    }

    @Test
    public void theTenHighestScoresOfAClassAreKept() {
        ReferenceHolder<ReferencedObject> holder = new ReferenceHolder<ReferencedObject>();
        List<Scored> live = new ArrayList<Scored>();
        for (int score = 1; score <= 30; score++) {
            // 7 and 31 share no factor, so score*7 % 31 over 1..30 gives each of 1..30 once, in
            // shuffled order (1→7, 2→14, 5→4), and the ten highest are 21..30; the hash is the
            // loop index, so every hash differs.
            Scored object = new Scored(score * 7 % 31, score);
            live.add(object);
            holder.add(object);
        }
        Set<Integer> kept = new TreeSet<Integer>();
        for (WeakReference<ReferencedObject> ref : new InstanceReportTask().collectReferences(holder)) {
            kept.add(ref.get().score());
        }
        Set<Integer> expected = new TreeSet<Integer>();
        for (int score = 21; score <= 30; score++) {
            expected.add(score);
        }
        assertEquals(expected, kept);
        assertEquals(30, live.size()); // the objects stayed alive until here
    }
}
