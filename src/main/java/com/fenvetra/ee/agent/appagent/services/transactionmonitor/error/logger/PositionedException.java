/*
 * A Throwable that carries a required name and an int position, chained to an optional parent
 * PositionedException that becomes its cause. toString renders the name, followed by STRINGS[1]
 * and the message only when the message is non-empty. With assertions enabled, a null name or
 * message fails the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public final class PositionedException extends Throwable {
   private final String name;
   private int position;
   private static final String[] STRINGS = new String[]{decode("".toCharArray()), decode("".toCharArray())};
   /**
    * True when assertions are disabled for this class, which skips every null check below.
    */
   private static final boolean assertionsDisabled = !PositionedException.class.desiredAssertionStatus();

   public PositionedException(String name, PositionedException parent, String message, int position) {
      // parent becomes the cause, so getCause walks back through the parents, and a null parent
      // ends the chain.
      super(message, parent);
      if (!assertionsDisabled && name == null) {
         throw new AssertionError();
      } else if (!assertionsDisabled && message == null) {
         throw new AssertionError();
      } else {
         this.name = name;
         this.position = position;
      }
   }

   public String getName() {
      return this.name;
   }

   public int getPosition() {
      return this.position;
   }

   /**
    * A name X with message "" renders as X alone. With assertions off, a null message throws
    * NullPointerException at the length call.
    */
   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append(this.getName());
      String message = this.getMessage();
      if (!assertionsDisabled && message == null) {
         throw new AssertionError(STRINGS[0]);
      } else {
         if (message.length() != 0) {
            result.append(STRINGS[1]);
            result.append(message);
         }

         return result.toString();
      }
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         // XORs each char in place with the key for its index modulo 5 and interns the result.
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 47;
      case 1:
         return 121;
      case 2:
         return 107;
      case 3:
         return 79;
      default:
         return 90;
      }
   }
}
