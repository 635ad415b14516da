/*
 * Creates the class's logger once at class load, naming it with the string that xorDecode produces
 * from a character array.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

public class LogHolder {

  private static final Logger log;

  public LogHolder(){
  }

  static {
    log = Logger.getLogger(xorDecode("".toCharArray()));
  }

  /**
   * Modifies the passed array in place. Each character is XORed with one of five masks chosen by
   * its index mod 5, and the interned result is returned.
   */
  private static String xorDecode(char[] c){
    int dece = c.length;
    for (int dece2 = 0; dece2 < dece; dece2++){

      int tmpxord;
      switch(dece2 % 5){
        case 0: {
          tmpxord = 12;
          break;
        }
        case 1: {
          tmpxord = 80;
          break;
        }
        case 2: {
          tmpxord = 38;
          break;
        }
        case 3: {
          tmpxord = 115;
          break;
        }
        default: {
          tmpxord = 91;
          break;
          }
        }

      c[dece2] = (char)(c[dece2] ^ tmpxord);
    }
    return new String(c).intern();
  }
}
