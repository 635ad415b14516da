/*
 * Holds request segments, together with their errors and log summaries, until they are ready to
 * report, then returns the ready ones as RequestSegmentData. addSegment queues a PendingSegment.
 * Each collectCompleted pass refreshes every queued entry and decides from its age and errors
 * whether to emit it. An emitted entry has its calls or errors recorded through AgentContext2 and
 * its log summary appended through SnapshotManager2. Finished entries are removed from the queue
 * only after the scan, and whether an error counts depends on ids the agent context has assigned
 * to it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ExcludedThrowableEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableEventHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.agent.util.BoundedSegmentQueue;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SegmentCollector {
   private static final Logger logger = Logger.getLogger(unscramble(scramble("")));
   /**
    * Created with a limit argument of 500 entries.
    */
   private final ConcurrentLinkedQueue<PendingSegment> pendingSegments = new BoundedSegmentQueue(500, unscramble(scramble("")), unscramble(scramble("")));
   private final AgentContext2 sink;


   public SegmentCollector(AgentContext2 agentContext) {
      this.sink = agentContext;
   }

   /**
    * Returns the segments emitted in this pass; an empty queue returns at once without touching
    * any entry.
    */
   public List<RequestSegmentData> collectCompleted() {
      int flowFlag = RuntimeFlags.controlFlag ? 1 : 0;
      if(this.pendingSegments.isEmpty()) {
         return CollectionUtils.emptyList();
      } else {
         boolean debugEnabled = logger.isDebugEnabled();
         ArrayList result = new ArrayList();
         ArrayList toRemove = new ArrayList();
         Iterator iterator = this.pendingSegments.iterator();

         while(iterator.hasNext()) {
            PendingSegment pending = (PendingSegment)iterator.next();
            // The entry is refreshed before its age is read, so the age test below sees the state
            // after this refresh.
            pending.refresh();
            // An entry older than 5 gets a final decision. It is emitted only if its segment has
            // deep-dive data or at least one significant error, and it is removed either way, so
            // an old entry with neither is dropped without being reported.
            if(pending.age > 5) {
               boolean significant = false;
               checkErrors: {
                  // Deep-dive data alone makes the segment significant, and the error scan is then
                  // skipped.
                  if(pending.segment.isHasDeepDiveData()) {
                     significant = true;
                     if(!debugEnabled) {
                        break checkErrors;
                     }

                     logger.debug(unscramble(scramble("")) + pending.segment.getRequestGUID() + unscramble(scramble("")) + unscramble(scramble("")));
                     if(flowFlag == 0) {
                        break checkErrors;
                     }
                  }

                  Iterator errorIterator = pending.errors.iterator();

                  // The scan stops at the first significant error.
                  while(errorIterator.hasNext()) {
                     ErrorInfo error = (ErrorInfo)errorIterator.next();
                     if(this.isSignificant(error)) {
                        significant = true;
                        if(flowFlag == 0) {
                           break;
                        }
                     }

                     if(flowFlag != 0) {
                        break;
                     }
                  }
               }

               if(significant) {
                  // Old entries that are emitted go through recordExitCalls, never recordErrors.
                  this.sink.recordExitCalls(pending.segment, pending.errors);
                  SnapshotManager2.appendLogSummary(pending.segment, pending.logSummary);
                  result.add(pending.segment);
               }

               toRemove.add(pending);
               if(flowFlag == 0) {
                  continue;
               }
            }

            // For younger entries sigInfo starts true, so a segment with no errors at all is
            // emitted on its first pass.
            boolean sigInfo = true;
            boolean hasErrorEx = false;
            Iterator errors = pending.errors.iterator();

            while(true) {
               scanErrors: {
                  if(errors.hasNext()) {
                     ErrorInfo info = (ErrorInfo)errors.next();
                     // An error with id -3 ends the scan at once and forces emission through
                     // recordErrors. The errors after it are not examined, and neither is the
                     // significance of the -3 error itself.
                     if(info.getErrorId() == -3L) {
                        hasErrorEx = true;
                        if(flowFlag == 0) {
                           break scanErrors;
                        }
                     }

                     // One insignificant error keeps the entry pending, unless a -3 error also
                     // turns up, until it ages past 5.
                     if(!this.isSignificant(info)) {
                        sigInfo = false;
                     }

                     if(flowFlag == 0) {
                        continue;
                     }
                  }
               }

               // After emitting through recordErrors the loop exits, so the same segment is never
               // added a second time by the sigInfo branch.
               if(hasErrorEx) {
                  this.sink.recordErrors(pending.segment, pending.errors);
                  SnapshotManager2.appendLogSummary(pending.segment, pending.logSummary);
                  result.add(pending.segment);
                  toRemove.add(pending);
                  if(flowFlag == 0) {
                     break;
                  }
               }

               // If every error is significant, the segment is emitted now through recordExitCalls
               // instead of waiting for it to age.
               if(sigInfo) {
                  this.sink.recordExitCalls(pending.segment, pending.errors);
                  SnapshotManager2.appendLogSummary(pending.segment, pending.logSummary);
                  result.add(pending.segment);
                  toRemove.add(pending);
                  if(debugEnabled) {
                     logger.debug(unscramble(scramble("")) + pending.segment.getRequestGUID() + unscramble(scramble("")) + unscramble(scramble("")));
                  }
               }
               break;
            }

            if(flowFlag != 0) {
               break;
            }
         }

         // Removal happens after the scan, not through the iterator; entries kept in this pass
         // stay queued for the next call.
         Iterator removeIterator = toRemove.iterator();

         while(removeIterator.hasNext()) {
            PendingSegment done = (PendingSegment)removeIterator.next();
            this.pendingSegments.remove(done);
            if(flowFlag != 0) {
               break;
            }
         }

         return result;
      }
   }

   /**
    * Only wraps the data for a later pass; nothing is emitted here, even for a segment that would
    * qualify at once.
    */
   public void addSegment(RequestSegmentData segmentData, Collection<ErrorInfo> errorInfos, String logSummary) {
      this.pendingSegments.offer(new PendingSegment(segmentData, errorInfos, logSummary));
   }

   /**
    * A non-excluded THROWABLE error counts only if the agent context has an id other than -1 for
    * both its LoggedThrowable and that throwable's error event. Such an error must be a
    * ThrowableEventHolder wrapping a LoggedThrowable, or the casts fail. Any other error counts
    * when its id is positive, so 0 and negative ids such as -3 do not.
    */
   private boolean isSignificant(ErrorInfo error) {
      if(error.getErrorType() == ErrorType.THROWABLE && !(error instanceof ExcludedThrowableEvent)) {
         LoggedThrowable loggedThrowable = (LoggedThrowable)((ThrowableEventHolder)error).unwrap();
         if(this.sink.lookupId(loggedThrowable) != -1L) {
            ThrowableErrorEvent throwableEvent = loggedThrowable.getErrorEvent();
            if(throwableEvent != null && this.sink.lookupId(throwableEvent) != -1L) {
               return true;
            }
         }

         return false;
      } else {
         return error.getErrorId() > 0L;
      }
   }

   /**
    * Returns the characters of s unchanged, except that a single-character string has that
    * character XORed with 44.
    */
   private static char[] scramble(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 44);
      }

      return chars;
   }

   // Undoes the position-keyed XOR applied to the stored string constants.
   private static String unscramble(char[] chars) {
      int input = chars.length;

      // The key cycles every five positions: index 8 uses the key for 8 % 5 = 3, which is 74.
      for(int output = 0; input > output; ++output) {
         char c = chars[output];
         switch(output % 5) {
         case 0:
            chars[output] = (char)(c ^ 37);
            break;
         case 1:
            chars[output] = (char)(c ^ 33);
            break;
         case 2:
            chars[output] = (char)(c ^ 43);
            break;
         case 3:
            chars[output] = (char)(c ^ 74);
            break;
         default:
            chars[output] = (char)(c ^ 44);
         }
      }

      return (new String(chars)).intern();
   }
}
