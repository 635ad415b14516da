/*
 * Turns BT protobuf messages (identifiers, info requests, metrics, snapshot info and a
 * request/response pair) into one line of readable text by appending label-prefixed field values
 * to a StringBuilder. The labels come from the static lookupStrings table, which the static block
 * fills in full before any method can run. Every append method accepts a null builder, swaps in a
 * new one through orNewBuilder, and returns the builder it wrote to. appendDetails chains the
 * others in the order request, identifier, metrics, then snapshot. The methods read
 * AgentFlags.flowFlag, and appendDetailsWithResponse also flips the shared AgentFlags.toggleFlag.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.util.AgentFlags;

public class BtDetailsFormatter {
   /**
    * Always writes the identifier type. An UNREGISTERED identifier also gets its entry point type
    * and its internal name, decoded from bytes as UTF-8. The BT id is written for every registered
    * identifier, but for an unregistered one only when AgentFlags.flowFlag is set.
    */
   public static StringBuilder appendIdentifier(PHPAgentProtobufs.BTIdentifier identifier, StringBuilder sb) {
      sb = orNewBuilder(sb);
      sb.append(lookupStrings[15].concat(String.valueOf(identifier.getType())));
      if (identifier.getType().equals(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)) {
         sb.append(lookupStrings[14]);
         sb.append(lookupStrings[16].concat(String.valueOf(identifier.getUnregisteredBT().getBtInfo().getEntryPointType())));
         sb.append(lookupStrings[13].concat(identifier.getUnregisteredBT().getBtInfo().getInternalName().toStringUtf8()));
         // When flowFlag is false an unregistered identifier ends here without its id. When it is
         // true, control falls through and the id is appended after the name.
         if (!AgentFlags.flowFlag) {
            return sb;
         }
      }

      sb.append(lookupStrings[12].concat(String.valueOf(identifier.getBtID())));
      return sb;
   }

   /**
    * Callers that pass null must use the returned builder, because reassigning the parameter does
    * not change the caller's variable.
    */
   private static StringBuilder orNewBuilder(StringBuilder stringBuilder) {
      if (stringBuilder == null) {
         stringBuilder = new StringBuilder();
      }

      return stringBuilder;
   }

   /**
    * Writes the details header, then the info request (which includes the identifier), then the
    * metrics, then the snapshot section if there is one.
    */
   public static StringBuilder appendDetails(PHPAgentProtobufs.BTDetails details, StringBuilder sb) {
      sb = orNewBuilder(sb);
      sb.append(lookupStrings[17]);
      // sb is non-null from here on, so each nested call appends to this same builder and its
      // return value can be ignored.
      appendInfoRequest(details.getBtInfoRequest(), sb);
      appendMetrics(details.getBtMetrics(), sb);
      // SnapshotInfo is optional. When it is absent, neither its header nor its fields are
      // written.
      if (details.hasSnapshotInfo()) {
         appendSnapshotInfo(details.getSnapshotInfo(), sb);
      }

      return sb;
   }

   /**
    * Writes the snapshot header, the trigger and the GUID of the embedded snapshot, in that order.
    */
   private static StringBuilder appendSnapshotInfo(PHPAgentProtobufs.SnapshotInfo snapshotInfo, StringBuilder sb) {
      sb = orNewBuilder(sb);
      sb.append(lookupStrings[18]);
      sb.append(lookupStrings[20].concat(String.valueOf(snapshotInfo.getTrigger())));
      sb.append(lookupStrings[19].concat(String.valueOf(snapshotInfo.getSnapshot().getSnapshotGUID())));
      return sb;
   }

   /**
    * Writes the request id and the message id, then delegates the identifier to appendIdentifier,
    * so the identifier's flowFlag rule also applies here.
    */
   public static StringBuilder appendInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest, StringBuilder sb) {
      sb = orNewBuilder(sb);
      sb.append(lookupStrings[10]);
      sb.append(lookupStrings[9].concat(String.valueOf(btInfoRequest.getRequestID())));
      sb.append(lookupStrings[11].concat(String.valueOf(btInfoRequest.getMessageID())));
      appendIdentifier(btInfoRequest.getBtIdentifier(), sb);
      return sb;
   }

   /**
    * Writes timestamp, error flag, backend metric count, maximum request memory size and time
    * taken, each as String.valueOf of the protobuf getter.
    */
   private static StringBuilder appendMetrics(PHPAgentProtobufs.BTMetrics btMetrics, StringBuilder sb) {
      sb = orNewBuilder(sb);
      sb.append(lookupStrings[6]);
      sb.append(lookupStrings[5].concat(String.valueOf(btMetrics.getTimestamp())));
      sb.append(lookupStrings[4].concat(String.valueOf(btMetrics.getIsError())));
      sb.append(lookupStrings[3].concat(String.valueOf(btMetrics.getBackendMetricsCount())));
      sb.append(lookupStrings[7].concat(String.valueOf(btMetrics.getMaxRequestMemorySize())));
      sb.append(lookupStrings[8].concat(String.valueOf(btMetrics.getTimeTaken())));
      return sb;
   }

   /**
    * Adds a derived snapReason to the fields of the packet and response, followed by the caller's
    * disposition and sent values. flowFlag is read once at entry, so the toggle at the end depends
    * on that value even if the flag changes while the method runs.
    */
   public static StringBuilder appendDetailsWithResponse(PHPAgentProtobufs.BTDetails packet, StringBuilder sb, PHPAgentProtobufs.BTInfoResponse response, boolean sent, String disposition) {
      boolean flowFlag = AgentFlags.flowFlag;
      // -1 means no reason was found. The two checks below need opposite values of
      // hasSnapshotInfo, so at most one of them can set a reason.
      int snapReason = -1;
      // Reason 1: the packet already carries snapshot info, yet the response has no slow threshold
      // and asks for no snapshot, either unconditionally or on error.
      if (!response.hasCurrentSlowThreshold() && !response.getIsSnapshotRequired() && !response.getSendSnapshotIfError() && packet.hasSnapshotInfo()) {
         snapReason = 1;
      }

      // Reason 2: the packet has no snapshot, and its time exceeds the response threshold. With
      // threshold 1000 and time 1200 this gives 2. With time 1000 it stays -1, because the
      // comparison is strict.
      if (!packet.hasSnapshotInfo() && response.hasCurrentSlowThreshold() && packet.getBtMetrics().getTimeTaken() > response.getCurrentSlowThreshold()) {
         snapReason = 2;
      }

      sb = orNewBuilder(sb);
      sb.append(lookupStrings[28]);
      sb.append(lookupStrings[27].concat(String.valueOf(packet.getBtInfoRequest().getBtIdentifier().getBtID())));
      // Writes true for reasons 1 and 2 and false for -1, followed by the raw number.
      sb.append(lookupStrings[24].concat(String.valueOf(snapReason > 0)));
      sb.append(lookupStrings[30].concat(String.valueOf(snapReason)));
      sb.append(lookupStrings[31].concat(String.valueOf(packet.hasSnapshotInfo())));
      sb.append(lookupStrings[26].concat(String.valueOf(packet.getBtMetrics().getTimeTaken())));
      // When the response has no threshold, a fixed table entry is written in its place.
      sb.append(lookupStrings[25].concat(String.valueOf(response.hasCurrentSlowThreshold() ? Long.valueOf(response.getCurrentSlowThreshold()) : lookupStrings[32])));
      sb.append(lookupStrings[22].concat(String.valueOf(response.getIsSnapshotRequired())));
      // Uses the same label index as appendMetrics uses for the error flag.
      sb.append(lookupStrings[4].concat(String.valueOf(packet.getBtMetrics().getIsError())));
      sb.append(lookupStrings[23].concat(String.valueOf(response.getSendSnapshotIfError())));
      sb.append(lookupStrings[29].concat(String.valueOf(disposition)));
      sb.append(lookupStrings[21].concat(String.valueOf(sent)));
      // Every call made while flowFlag was set inverts the shared static toggleFlag, so an even
      // number of such calls leaves it as it was.
      if (flowFlag) {
         AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
      }

      return sb;
   }

   /**
    * Interleaves the arguments with three table entries in the order prefix, [0], sep, [2],
    * suffix, [1], detail. Note that entry 2 comes before entry 1.
    */
   public static String joinParts(String prefix, String sep, String suffix, String detail) {
      StringBuilder sb = new StringBuilder(prefix);
      sb.append(lookupStrings[0])
         .append(sep)
         .append(lookupStrings[2])
         .append(suffix)
         .append(lookupStrings[1])
         .append(detail);
      return sb.toString();
   }

   /**
    * Holds 33 entries, and the static block fills every index from 0 to 32.
    */
   private static final String[] lookupStrings;

   // Decodes the XOR-obfuscated string table.
   static {
      // Runs a step machine. step starts at -1, so the default branch stores slot 0 and moves to
      // step 0, and each step n then stores slot n+1. Step 31 stores slot 32 and leaves the loop.
      String[] strings = new String[33];
      String encoded = "";
      byte step = -1;
      String[] target = strings;
      int index = 0;

      decodeLoop:
      while (true) {
         char[] chars = encoded.toCharArray();

         // XORs each char in place with a key chosen by its position mod 5, cycling through 'j',
         // 'i', 'd', 'T' and '+'. Position 7, for example, uses key 'd'.
         for (int pos = 0; chars.length > pos; pos++) {
            char key;
            switch (pos % 5) {
               case 0:
                  key = 'j';
                  break;
               case 1:
                  key = 'i';
                  break;
               case 2:
                  key = 'd';
                  break;
               case 3:
                  key = 'T';
                  break;
               default:
                  key = '+';
            }

            chars[pos] = (char)(chars[pos] ^ key);
         }

         // Interning lets equal decoded entries share one String instance.
         String decoded = new String(chars).intern();
         switch (step) {
            case 0:
               target[index] = decoded;
               encoded = "";
               step = 1;
               target = strings;
               index = 2;
               break;
            case 1:
               target[index] = decoded;
               encoded = "";
               step = 2;
               target = strings;
               index = 3;
               break;
            case 2:
               target[index] = decoded;
               encoded = "";
               step = 3;
               target = strings;
               index = 4;
               break;
            case 3:
               target[index] = decoded;
               encoded = "";
               step = 4;
               target = strings;
               index = 5;
               break;
            case 4:
               target[index] = decoded;
               encoded = "";
               step = 5;
               target = strings;
               index = 6;
               break;
            case 5:
               target[index] = decoded;
               encoded = "";
               step = 6;
               target = strings;
               index = 7;
               break;
            case 6:
               target[index] = decoded;
               encoded = "";
               step = 7;
               target = strings;
               index = 8;
               break;
            case 7:
               target[index] = decoded;
               encoded = "";
               step = 8;
               target = strings;
               index = 9;
               break;
            case 8:
               target[index] = decoded;
               encoded = "";
               step = 9;
               target = strings;
               index = 10;
               break;
            case 9:
               target[index] = decoded;
               encoded = "";
               step = 10;
               target = strings;
               index = 11;
               break;
            case 10:
               target[index] = decoded;
               encoded = "";
               step = 11;
               target = strings;
               index = 12;
               break;
            case 11:
               target[index] = decoded;
               encoded = "";
               step = 12;
               target = strings;
               index = 13;
               break;
            case 12:
               target[index] = decoded;
               encoded = "";
               step = 13;
               target = strings;
               index = 14;
               break;
            case 13:
               target[index] = decoded;
               encoded = "";
               step = 14;
               target = strings;
               index = 15;
               break;
            case 14:
               target[index] = decoded;
               encoded = "";
               step = 15;
               target = strings;
               index = 16;
               break;
            case 15:
               target[index] = decoded;
               encoded = "";
               step = 16;
               target = strings;
               index = 17;
               break;
            case 16:
               target[index] = decoded;
               encoded = "";
               step = 17;
               target = strings;
               index = 18;
               break;
            case 17:
               target[index] = decoded;
               encoded = "";
               step = 18;
               target = strings;
               index = 19;
               break;
            case 18:
               target[index] = decoded;
               encoded = "";
               step = 19;
               target = strings;
               index = 20;
               break;
            case 19:
               target[index] = decoded;
               encoded = "";
               step = 20;
               target = strings;
               index = 21;
               break;
            case 20:
               target[index] = decoded;
               encoded = "";
               step = 21;
               target = strings;
               index = 22;
               break;
            case 21:
               target[index] = decoded;
               encoded = "";
               step = 22;
               target = strings;
               index = 23;
               break;
            case 22:
               target[index] = decoded;
               encoded = "";
               step = 23;
               target = strings;
               index = 24;
               break;
            case 23:
               target[index] = decoded;
               encoded = "";
               step = 24;
               target = strings;
               index = 25;
               break;
            case 24:
               target[index] = decoded;
               encoded = "";
               step = 25;
               target = strings;
               index = 26;
               break;
            case 25:
               target[index] = decoded;
               encoded = "";
               step = 26;
               target = strings;
               index = 27;
               break;
            case 26:
               target[index] = decoded;
               encoded = "";
               step = 27;
               target = strings;
               index = 28;
               break;
            case 27:
               target[index] = decoded;
               encoded = "";
               step = 28;
               target = strings;
               index = 29;
               break;
            case 28:
               target[index] = decoded;
               encoded = "";
               step = 29;
               target = strings;
               index = 30;
               break;
            case 29:
               target[index] = decoded;
               encoded = "";
               step = 30;
               target = strings;
               index = 31;
               break;
            case 30:
               target[index] = decoded;
               encoded = "";
               step = 31;
               target = strings;
               index = 32;
               break;
            case 31:
               target[index] = decoded;
               // The table is published only after all 33 slots are set, and this is the single
               // assignment of the final field.
               lookupStrings = strings;
               break decodeLoop;
            default:
               target[index] = decoded;
               encoded = "";
               step = 0;
               target = strings;
               index = 1;
         }
      }
   }
}
