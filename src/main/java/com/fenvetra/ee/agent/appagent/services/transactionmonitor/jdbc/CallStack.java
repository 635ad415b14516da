/*
 * Records string entries in push order along with a separate done flag, and prints the whole stack
 * to standard output on each push and on each dump. Nothing removes entries, so depth counts every
 * push since construction and isRoot always compares against the first entry pushed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Stack;

class CallStack
{
    /**
     * Index 0 holds the earliest push; the field is private and only push adds to it.
     */
    private Stack<String> stack;
    /**
     * Set only by markDone and never cleared; it does not depend on the stack contents.
     */
    private boolean finished;
    private static final String[] decodedStrings;
    static 
    {
        // Builds the two console prefixes; each character is XORed with a key chosen by its index
        // modulo 5, so index 7 gives 7 % 5 = 2 and key 81.
        final String[] array = new String[2];
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 37;
                    break;
                }
                case 1: {
                    key = 56;
                    break;
                }
                case 2: {
                    key = 81;
                    break;
                }
                case 3: {
                    key = 111;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        array[0] = new String(chars).intern();
        final char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 37;
                    break;
                }
                case 1: {
                    key = 56;
                    break;
                }
                case 2: {
                    key = 81;
                    break;
                }
                case 3: {
                    key = 111;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        array[1] = new String(chars2).intern();
        decodedStrings = array;
    }
    
    CallStack() {
        this.stack = new Stack<String>();
        this.finished = false;
    }
    
    public void push(final String o) {
        this.stack.push(o);
        // Prints after pushing, so the output already includes the new entry.
        System.out.println(CallStack.decodedStrings[0] + this.stack);
    }
    
    public void markDone() {
        this.finished = true;
    }
    
    public boolean isDone() {
        return this.finished;
    }
    
    public boolean isRoot(final String s) {
        // The empty check comes first so get(0) cannot throw on an empty stack.
        return !this.stack.isEmpty() && this.stack.get(0).equals(s);
    }
    
    public void dump() {
        System.out.println(CallStack.decodedStrings[1] + this.stack);
    }
    
    public int depth() {
        return this.stack.size();
    }
}
