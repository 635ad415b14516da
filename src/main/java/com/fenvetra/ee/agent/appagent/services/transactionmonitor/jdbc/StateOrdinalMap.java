/*
 * Maps each OCISQLDenormalizer.State constant to a fixed number from 1 to 5, stored in an array
 * indexed by the constant's ordinal. An entry that no constant fills stays 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

class StateOrdinalMap
{
  static final int[] stateOrdinals;

  static
  {
    stateOrdinals = new int[OCISQLDenormalizer.State.values().length];
    // Each assignment has its own try, so a NoSuchFieldError for a constant absent at run time
    // skips only that entry and leaves it 0.
    try { stateOrdinals[OCISQLDenormalizer.State.START.ordinal()] = 1; } 
    catch (NoSuchFieldError ignored) { } 
    try { stateOrdinals[OCISQLDenormalizer.State.IN_SINGLE_QUOTES.ordinal()] = 2; } 
    catch (NoSuchFieldError ignored) { } 
    try { stateOrdinals[OCISQLDenormalizer.State.SINGLE_QUOTE_IN_SINGLE_QUOTES.ordinal()] = 3; } 
    catch (NoSuchFieldError ignored) { } 
    try { stateOrdinals[OCISQLDenormalizer.State.IN_PARAMETER_NAME.ordinal()] = 4; } 
    catch (NoSuchFieldError ignored) { } 
    try { stateOrdinals[OCISQLDenormalizer.State.IN_QUOTED_PARAMETER_NAME.ordinal()] = 5;
    } catch (NoSuchFieldError ignored)
    {
    }
  }
}
