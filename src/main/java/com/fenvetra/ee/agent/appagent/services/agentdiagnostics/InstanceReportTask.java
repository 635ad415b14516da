/*
 * Logs, for each class in ReferenceRegistry's snapshot, its canonical name and the scores of up to
 * MAX_REFERENCES of its referenced objects with the highest scores. run walks the snapshot,
 * collectReferences picks the objects from the class's ReferenceHolder, and logReferences turns
 * those still reachable into one log line. Objects are held through WeakReference between
 * selection and logging, so an object collected in between is left out of the line.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstanceReportTask
        implements AgentRunnable
{
    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    private static final String MESSAGES[] = {
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    /**
     * Upper bound on how many objects collectReferences keeps per class, and so on the scores in
     * each logged line.
     */
    public static final int MAX_REFERENCES = 10;

    public void run()
    {
        dumpAll();
    }

    private void dumpAll()
    {
        int branchMode = RuntimeFlags.branchMode;
        Set allReferences = ReferenceRegistry.instance().snapshot().entrySet();
        Iterator i = allReferences.iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            Class clazz = (Class)e.getKey();
            ReferenceHolder va = (ReferenceHolder)e.getValue();
            // Classes whose holder is null are skipped, because collectReferences dereferences its
            // argument without a null check.
            if ((va != null) || (branchMode != 0)) {
                List refs = collectReferences(va);
                LOG.info(MESSAGES[0] + clazz.getCanonicalName());
                logReferences(refs);
            }
            if (branchMode != 0) break;
        }
    }

    private void logReferences(List<WeakReference<ReferencedObject>> references) {
        int branchMode = RuntimeFlags.branchMode;
        Iterator i = references.iterator();
        int count = 0;
        int mx = references.size() - 1;
        StringBuilder b = new StringBuilder();
        b.append("");
        while (i.hasNext()) {
            WeakReference ref = (WeakReference)i.next();
            // The referent may have been collected since selection; a cleared entry is skipped and
            // contributes no score.
            ReferencedObject lr = (ReferencedObject)ref.get();
            if ((lr == null) && (branchMode == 0)) {
                continue;
            }

            int sc = lr.score();
            b.append(sc);
            if (count != mx) {
                b.append("");
            }
            count++;

            if (branchMode != 0) break;
        }

        b.append("");

        LOG.info(MESSAGES[1] + b.toString());
    }

    /**
     * Picks the MAX_REFERENCES highest-scoring keys of the holder's references map in a single
     * pass. largest holds the kept object with the lowest score and sits at the head of the list,
     * so a new key only has to beat the head to get in.
     */
    public List<WeakReference<ReferencedObject>> collectReferences(ReferenceHolder<ReferencedObject> rh)
    {
        int branchMode = RuntimeFlags.branchMode;
        LinkedList refs = new LinkedList();

        ReferencedObject largest = null;
        Iterator i = rh.references().keySet().iterator();
        while (i.hasNext()) {
            ReferencedObject lr = (ReferencedObject)i.next();

            // The first key seeds both the list and the head.
            if (largest == null) {
                refs.addFirst(new WeakReference(lr));
                largest = lr;

                if (branchMode == 0) continue;
                RuntimeFlags.stateA = !RuntimeFlags.stateA;
            }

            int sc = lr.score();

            check:
            {
                // While the list has room every key goes in: below the head's score it becomes the
                // new head, otherwise it goes to the tail, so the head stays the minimum.
                if (refs.size() < MAX_REFERENCES)
                {
                    if (sc < largest.score()) {
                        refs.addFirst(new WeakReference(lr));
                        largest = lr;

                        if (branchMode == 0) break check;
                    }

                    refs.addLast(new WeakReference(lr));
                    if (branchMode == 0) break check;
                }
                // Once the list is full a key enters only with a score strictly above the head's,
                // so ties are dropped. Example: kept scores 3 to 12 and a new 7; the 3 at the head
                // is removed, the 7 is appended, and the scan below moves the 4 to the head.
                if (sc > largest.score())
                {
                    refs.removeFirst();
                    refs.add(new WeakReference(lr));
                    largest = lr;
                    // the lowest score kept goes to the head, where the next higher score replaces it
                    WeakReference lowest = (WeakReference)refs.getLast();
                    // The scan starts from the new entry and keeps the lowest live score it meets;
                    // entries whose referent is gone are passed over and stay in place.
                    Iterator j = refs.iterator();
                    while (j.hasNext()) {
                        WeakReference ref = (WeakReference)j.next();
                        ReferencedObject kept = (ReferencedObject)ref.get();
                        if ((kept != null) && (kept.score() < largest.score())) {
                            largest = kept;
                            lowest = ref;
                        }
                    }
                    // Removing the chosen reference by identity and adding it at the front
                    // restores the rule that the head holds the lowest kept score.
                    refs.remove(lowest);
                    refs.addFirst(lowest);
                }
            }

            if (branchMode != 0) break;
        }

        return refs;
    }

    // Reverses the XOR encoding of the string constants.
    private static char[] decodeChars(String encoded)
    { char[] chars = encoded.toCharArray();
      if(chars.length == 1) {
        chars[0] ^= 0x4d;
      }
      return chars; }
    /**
     * XORs each char in place with one of five fixed keys picked by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars)
    {
      for(int length = chars.length, index = 0; length > index; index++) {
        switch(index % 5)
        {
        case 0: chars[index] ^= 's'; break;
        case 1: chars[index] ^= 7; break;
        case 2: chars[index] ^= 'w'; break;
        case 3: chars[index] ^= 'v'; break;
        default: chars[index] ^= 'M';
        }
      }
      return (new String(chars)).intern();
    }
}
