/*
 * Holds three interned string constants, built in the static initializer in the order third,
 * first, second. Each character of a literal is XORed with a key picked by its index mod 5 from
 * the cycle 24, 66, 113, 118, 106, and the result becomes the constant. The private constructor
 * keeps the class from being instantiated.
 */
package com.fenvetra.matchrule;

public final class ObfuscatedConstants implements KeyProvider {
    /**
     * Assigned in the static block rather than from a compile-time constant, so it is not inlined
     * into other classes, and reading it triggers this class's initialization.
     */
    public static final String thirdConstant;
    public static final String firstConstant;
    public static final String secondConstant;

    static {
        char[] rawThird = ("".toCharArray());
        int index = 0;
        int length = rawThird.length;
        while (index < length) {
            char currentCharacter = rawThird[index];
            // The key cycles every five characters; for example index 7 gives 7 % 5 = 2 and key
            // 113.
            switch (index % 5) {
                case 0:
                    rawThird[index] = (char) (currentCharacter ^ 24);
                    break;
                case 1:
                    rawThird[index] = (char) (currentCharacter ^ 66);
                    break;
                case 2:
                    rawThird[index] = (char) (currentCharacter ^ 113);
                    break;
                case 3:
                    rawThird[index] = (char) (currentCharacter ^ 118);
                    break;
                default:
                    rawThird[index] = (char) (currentCharacter ^ 106);
                    break;
            }
            index++;
            // The bound is re-read after each step, but the array length never changes, so the
            // loop covers every character exactly once.
            length = rawThird.length;
        }
        // Interning makes the constant the pooled instance for its content.
        thirdConstant = new String(rawThird).intern();
        // Uses the same key cycle as the third constant.
        char[] rawFirst = ("".toCharArray());
        index = 0;
        length = rawFirst.length;
        while (index < length) {
            char currentCharacter = rawFirst[index];
            switch (index % 5) {
                case 0:
                    rawFirst[index] = (char) (currentCharacter ^ 24);
                    break;
                case 1:
                    rawFirst[index] = (char) (currentCharacter ^ 66);
                    break;
                case 2:
                    rawFirst[index] = (char) (currentCharacter ^ 113);
                    break;
                case 3:
                    rawFirst[index] = (char) (currentCharacter ^ 118);
                    break;
                default:
                    rawFirst[index] = (char) (currentCharacter ^ 106);
                    break;
            }
            index++;
            length = rawFirst.length;
        }
        firstConstant = new String(rawFirst).intern();
        // Uses the same key cycle again for the last constant.
        char[] rawSecond = ("".toCharArray());
        index = 0;
        length = rawSecond.length;
        while (index < length) {
            char currentCharacter = rawSecond[index];
            switch (index % 5) {
                case 0:
                    rawSecond[index] = (char) (currentCharacter ^ 24);
                    break;
                case 1:
                    rawSecond[index] = (char) (currentCharacter ^ 66);
                    break;
                case 2:
                    rawSecond[index] = (char) (currentCharacter ^ 113);
                    break;
                case 3:
                    rawSecond[index] = (char) (currentCharacter ^ 118);
                    break;
                default:
                    rawSecond[index] = (char) (currentCharacter ^ 106);
                    break;
            }
            index++;
            length = rawSecond.length;
        }
        secondConstant = new String(rawSecond).intern();
    }

    /**
     * The class exists only for its static fields.
     */
    private ObfuscatedConstants() {

    }

}
