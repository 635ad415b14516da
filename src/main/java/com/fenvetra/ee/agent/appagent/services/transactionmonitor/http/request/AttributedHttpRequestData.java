/*
 * Request wrapper that carries an extra label, set through the four-argument initialize(), and
 * reports that label as the request URI, while the operation name is always empty. Its target
 * class name and type come from the target's runtime class. With no target bound, as after
 * reset(), they fall back to an empty name and to this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class AttributedHttpRequestData extends HttpRequestData {
   private String operationLabel;
   /**
    * Built in the static block below and placed before the base description in toString().
    */
   private static final String PREFIX;

   @Override
   public String getTargetClassName() {
      return this.target == null?"":this.target.getClass().getName();
   }

   @Override
   public String getRequestUri() {
      return this.operationLabel;
   }

   @Override
   public void reset() {
      super.reset();
      this.operationLabel = null;
   }

   @Override
   public String getOperationName() {
      return "";
   }

   @Override
   public Class getTargetType() {
      return this.target == null?AttributedHttpRequestData.class:this.target.getClass();
   }

   /**
    * This form must be used for the label to be set; after the inherited three-argument
    * initialize() alone, getRequestUri() returns null.
    */
   public AttributedHttpRequestData initialize(Object request, Object target, String operationName, String operationLabel) {
      super.initialize(request, target, operationName);
      this.operationLabel = operationLabel;
      return this;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(PREFIX);
      // The base description sits on its own line between PREFIX and the closing bracket.
      builder.append('\n').append(super.toString()).append('\n');
      builder.append(']');
      return builder.toString();
   }

   static {
      // Each char is XORed in place with a key chosen by index mod 5, e.g. index 7 gives 7 % 5 = 2
      // and key 109.
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         int position = index % 5;
         byte key;
         switch(position) {
         case 0:
            key = 11;
            break;
         case 1:
            key = 69;
            break;
         case 2:
            key = 109;
            break;
         case 3:
            key = 50;
            break;
         default:
            key = 119;
         }

         chars[index] ^= key;
      }

      String decoded = (new String(chars)).intern();
      int decodedLength = length;
      PREFIX = decoded;
   }
}
