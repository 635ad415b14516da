/*
 * Sorts error patterns into one ErrorMatchTree per root key, taken from each pattern's prefix.
 * Each pattern is paired with the StringMatch at the same index when matchers are given. hasRules
 * turns true when any tree's addPattern reports a wildcard, and hasWildcard exposes that flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;

/**
 * Groups error matching rules into {@link ErrorMatchTree} instances keyed by the root token of their patterns.
 */
public class ErrorMatchers
{

    /**
     * Parts of the length-mismatch message, in the order 1, pattern count, 2, matcher count, 0.
     */
    private final static String[] messages = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Patterns sharing a root key go into the same tree.
     */
    HashMap<String, ErrorMatchTree> roots;
    /**
     * Set only when addPattern returns true, which ErrorMatchTree does just for the wildcard
     * pattern.
     */
    boolean hasRules;


    /**
     * Builds the rule set from patterns and optional string matches given in parallel arrays.
     */
    public ErrorMatchers(String[] sourcePatterns, StringMatch[] sourceMatchers)
    {
    	// When set, the loop below stops after the first pattern.
    	boolean singlePass = RuntimeFlags.singlePass;

    	// Index exclusions
        this.roots = new HashMap<String, ErrorMatchTree>(1);

        this.hasRules = false;

        // No patterns: no rules
        if (sourcePatterns == null)
        {
            return;
        }

        // A null or empty matcher array pairs every pattern with a null StringMatch. Otherwise the
        // lengths must agree, so 3 patterns with 2 matchers throws IllegalArgumentException.
        if (sourceMatchers == null)
        {
            // patterns only
        }
        else if (sourceMatchers.length == 0)
        {
            // no string matches requested
            sourceMatchers = null;
        }
        else if (sourcePatterns.length != sourceMatchers.length)
        {
            throw new IllegalArgumentException(messages[1] + sourcePatterns.length +
                                               messages[2] +
                                               sourceMatchers.length +
                                               messages[0]);
        }

        // Index matchers
        for (int i = 0; i < sourcePatterns.length; i++)
        {
            // The null is replaced in the caller's own array.
            if (sourcePatterns[i] == null)
            {
                // Treat nulls as empty
                sourcePatterns[i] = "";
            }

            int index = sourcePatterns[i].indexOf("");
            
            // With no hit, the whole pattern becomes the root key.
            if (index < 0)
            {
                index = sourcePatterns[i].length();         
            }
            String rootToken = sourcePatterns[i].substring(0, index);
            
            StringMatch stringMatch;
            if (sourceMatchers != null)
            {
                stringMatch = sourceMatchers[i];
            }
            else
            {
                stringMatch = null;
            }

            // The first pattern for a key creates and stores its tree. Without singlePass,
            // continue skips the second addPattern below.
            ErrorMatchTree tree = roots.get(rootToken);
            if (tree == null)
            {
                tree = new ErrorMatchTree();
                 
                if (tree.addPattern(sourcePatterns[i], stringMatch))
                    this.hasRules = true;
                    
    			roots.put(rootToken, tree);
    			if (!singlePass)
    				continue;
            }

            if (tree.addPattern(sourcePatterns[i], stringMatch))
                this.hasRules = true;
            
            if (singlePass)
            	break;
        }
    }


    public boolean hasWildcard()
    {
        return this.hasRules;
    }

    // Decoding of the XOR-encoded string constants
    private static String decode(String text)
    {
        // Each character is XORed with a key chosen by index modulo 5; index 6 gives 6 % 5 = 1, so
        // key 56.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
