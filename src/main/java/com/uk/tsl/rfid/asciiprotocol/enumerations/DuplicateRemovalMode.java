/*
 * Defines the duplicate removal settings as constants, including ones that only report duplicates
 * or clear the duplicate cache, each tied to a short code. The private constructor registers every
 * constant in a shared map so Parse can turn a code back into its constant. getValues exposes the
 * full list with a leading null for NOT_SPECIFIED.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class DuplicateRemovalMode extends EnumerationBase
{

   /** The s not specified. */
   public static final DuplicateRemovalMode NOT_SPECIFIED = null;

   /** The v off. */
   public static final DuplicateRemovalMode OFF = new DuplicateRemovalMode("off", "duplicate removal is off");

   /** The v on. */
   public static final DuplicateRemovalMode ON = new DuplicateRemovalMode("on", "duplicate removal is on");

   /** The v round. */
   public static final DuplicateRemovalMode ROUND = new DuplicateRemovalMode("rnd", "duplicate removal is on and applies only to each inventory round");

   /** The v duplicate report only. */
   public static final DuplicateRemovalMode REPORT = new DuplicateRemovalMode("rep", "duplicates are recognised, but not removed, only reported ");

   /** The v clear the duplicate cache. */
   public static final DuplicateRemovalMode CLEAR = new DuplicateRemovalMode("clr", "The duplicate cache will be cleared");

   /**
    * Only the constants declared above are put into the map; the constructor is private, so
    * entries come only from this class.
    */
   private static HashMap<String, DuplicateRemovalMode> valuesByCode;

   private DuplicateRemovalMode(String inCode, String inDescription)
   {
      super(inCode, inDescription);

      if (valuesByCode == null)
      {
         valuesByCode = new HashMap<String, DuplicateRemovalMode>();
      }

      valuesByCode.put(inCode, this);

   }

   public static final DuplicateRemovalMode Parse(String inString)
   {
      final String cleaned = inString.trim();
      // Example: Parse("rnd\n") trims to "rnd" and returns ROUND, while Parse("RND") throws
      // because the String keys are matched case-sensitively.
      if (!valuesByCode.containsKey(cleaned))
      {
         throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, DuplicateRemovalMode.class.getName()));
      }

      return valuesByCode.get(cleaned);
   }

   public static final DuplicateRemovalMode[] PRIVATE_VALUES =
   {
               NOT_SPECIFIED, OFF, ON, ROUND, REPORT, CLEAR
   };

   /** @return the constant values */
   public static final DuplicateRemovalMode[] getValues()
   {
      return PRIVATE_VALUES;
   }

}
