/*
 * Records class names, resolved through ClassNameUtil, in the order objects are added, and gives
 * the list value semantics. Two collectors are equal when CollectionEquality finds their lists
 * equal. The hash is computed from the list on first use and then reused. ExceptionReport fills
 * one along a cause chain and exposes it as an ErrorChainSource.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

public class ExceptionTypeCollector implements ErrorChainSource {
   private List<String> types = new ArrayList<String>(5);
   /**
    * -1 marks the hash as not yet computed, so a list whose hash really is -1 is recomputed on
    * each call. addType does not reset this field, so hashCode matches the list only if every
    * addType happened before the first hashCode.
    */
   private int cachedHash = -1;
   private static final String[] STRINGS = new String[]{decode("".toCharArray()), decode("".toCharArray())};

   public ExceptionTypeCollector() {
   }

   public void addType(Object value) {
      // value must be non-null, because getClass is called on it.
      this.types.add(ClassNameUtil.getClassName(value.getClass()));
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         ExceptionTypeCollector collector = (ExceptionTypeCollector)other;
         if (!CollectionEquality.areEqual(this.types, collector.types)) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      if (this.cachedHash == -1) {
         this.cachedHash = CollectionUtils.hashCodeOf((Collection) this.types);
      }

      return this.cachedHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      // The output is STRINGS[1], STRINGS[0], the formatted type list and a closing bracket.
      builder.append(STRINGS[1]);
      builder.append(STRINGS[0]).append(CollectionUtils.format(this.types));
      builder.append(']');
      return builder.toString();
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         // XORs each char in place with the key for its index modulo 5; the interned result lets
         // equal constants share one instance.
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 89;
      case 1:
         return 49;
      case 2:
         return 64;
      case 3:
         return 52;
      default:
         return 22;
      }
   }
}
