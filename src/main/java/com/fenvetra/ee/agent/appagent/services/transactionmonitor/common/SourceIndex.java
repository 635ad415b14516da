/*
 * Pairs a shared counter with a fixed index, so a holder can read the counter's live value next to
 * its own index; toString joins both with text decoded at runtime.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.AtomicCounter;

class SourceIndex {
    private AtomicCounter source;
    private int index;

    SourceIndex(AtomicCounter source, int index) {
        this.source = source;
        this.index = index;
    }

    /**
     * @return the current value of the source
     */
    int getSourceCount() {
        // Read on every call, so the count can change between calls while the index stays fixed.
        return source.get();
    }

    /**
     * @return the index
     */
    int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return 
        decodeString("".toCharArray())+
            source +
        decodeString("".toCharArray())+
            index +
            '}';
    }

private static String decodeString(char[] chars)
{
for(int i = 0, l = chars.length; i < l; i++)
{
int x = 76; 
// Each character's XOR key depends on its position modulo 5, so keys repeat every five characters.
switch(i%5) {
    case 0: x = 10;break;
    case 1: x = 85;break;
    case 2: x = 96;break;
    case 3: x = 109;break;
    default: break;
}
chars[i] = (char)(chars[i]^x);
}
return new String(chars).intern();
}
}
