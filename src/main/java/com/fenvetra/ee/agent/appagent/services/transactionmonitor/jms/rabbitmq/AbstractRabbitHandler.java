/*
 * Plugs into message delivery and rewrites a message's metadata object so that it carries a
 * correlation id. Each thread keeps its own MessageContext, built on first use from the class of
 * the object being resolved. Subclasses locate that object through readResult. resolve hands it to
 * the context, which returns one of the context's two reusable objects with the id put into its
 * map. release clears the reused object's map once the delivery is finished.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

abstract class AbstractRabbitHandler implements MessageHook
{
   private static final String[] lookupStrings;
   private static final Logger LOG;
   
   /**
    * Each thread gets its own context, so the HashMaps inside it are only ever touched by one
    * thread.
    */
   private final ThreadLocal<MessageContext> contexts = new ThreadLocal();
   
   static {
      // Builds the five log messages used by release and resolve, then the logger; decodeString
      // turns each encoded literal into the text.
      String[] tmpStrings = new String[5];
      tmpStrings[0] = decodeString(prepareChars(""));
      tmpStrings[1] = decodeString(prepareChars(""));
      tmpStrings[2] = decodeString(prepareChars(""));
      tmpStrings[3] = decodeString(prepareChars(""));
      tmpStrings[4] = decodeString(prepareChars(""));
      lookupStrings = tmpStrings;
      
      LOG = Logger.getLogger(decodeString(prepareChars("")));
   }

   /**
    * readResult comes from the subclass. If it finds an object, reset clears the stored map only
    * when that object is the context's own primary instance.
    */
   public void release(Object delivery)
     throws Exception
   {
     int level = RuntimeFlags.level;
     Object mgc = readResult(delivery);
     if (mgc != null)
     {
       MessageContext context = getContext(mgc);
       if (context != null)
       {
         context.reset(mgc);
         if (LOG.isDebugEnabled()) {
           LOG.debug(lookupStrings[3]);
           if (level != 0 && LOG.isDebugEnabled()) {
             LOG.debug(lookupStrings[0]);
           }
         }
       }
       else if (LOG.isDebugEnabled()) {
         LOG.debug(lookupStrings[0]);
       }
       if (level == 0) {
         return;
       }
     }
     if (LOG.isDebugEnabled()) {
       LOG.debug(lookupStrings[1] + delivery + lookupStrings[2]);
     }
   }

   protected Object resolve(Object mgc, String correlationId)
     throws Exception
   {
     MessageContext context = getContext(mgc);
     if (context != null) {
       return context.select(mgc, correlationId);
     }
     if (LOG.isDebugEnabled()) {
       LOG.debug(lookupStrings[4]);
     }
     return null;
   }

   // One context per thread, created lazily from the message's class.
   private MessageContext getContext(Object mgc)
     throws Exception
   {
     // The class of the first object seen on a thread fixes the context; later calls on that
     // thread reuse it whatever their class.
     MessageContext context = (MessageContext)this.contexts.get();
     if (context == null) {
       context = new MessageContext(mgc.getClass());
       this.contexts.set(context);
     }
     return context;
   }
   
   /**
    * Only a one-character input has that character XORed with 112 before decodeString runs; longer
    * input passes through unchanged.
    */
   private static char[] prepareChars(String chars) {
	   char[] charz = chars.toCharArray();
	   if (charz.length == 1) charz[0] = (char)(charz[0] ^ 112);
	   return charz;
	}
   
   // XOR-decodes an encoded string constant with a repeating five-value key.
   private static String decodeString(char[] chars) {
	   for (int i = 0, len = chars.length; i < len; ++i){
	     char x = chars[i];
	     int k;
	     // The key repeats every five characters: position 7 gives 7 % 5 = 2, so key 21. Interning
	     // makes equal decoded constants share one String.
	     label_103: switch (i % 5){
	     case 0: k = 124; break label_103;
	     case 1: k = 103; break label_103;
	     case 2: k = 21; break label_103;
	     case 3: k = 106; break label_103;        case 4: 
	     default: k = 112;
	     }
	     chars[i] = ((char)(x ^ k));
     }
	   return new String(chars).intern();
	}
}
