package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.spi.StringTokenIterator;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;

/**
 * Error matching rules parsed from user supplied patterns. A pattern is split on {@link #SEPARATOR} into exception
 * type names stored in a tree, so rules with the same prefix share the tree. A wildcard pattern matches any error.
 */
public class ErrorMatchTree
{

    public static final String WILDCARD = "*";
    public static final String SEPARATOR = ":";

    // The source pattern
    private String pattern;
    // The string matches added with the patterns
    private ArrayList<StringMatch> matches = new ArrayList<StringMatch>();

    private ErrorMatchNode root = new ErrorMatchNode();

    boolean hasPattern;
    boolean hasNested;


    public ErrorMatchTree()
    {
    }

    /**
     * Adds another pattern to the error type matching tree. Returns true if this pattern is a wildcard. 
     * @param pattern
     * @param stringMatch
     */
    public boolean addPattern(String pattern, StringMatch stringMatch)
    {
    	boolean status = true;
    	boolean singlePass = RuntimeFlags.singlePass;
    	
        this.pattern = pattern;
        matches.add(stringMatch);
        
        // Bail early on wildcard
        if (StringUtils.areEqual(this.pattern, WILDCARD))
        {
            status = true;
        }
        else
        {
	        StringTokenIterator tokens = StringUtils.tokenize(pattern, SEPARATOR);
	        
	        this.hasPattern = (stringMatch != null) && !StringMatch.isEmptyPattern(stringMatch.getMatchPattern()); 
	        this.hasNested = (tokens.countTokens() > 1) | this.hasNested;
	
	        ErrorMatchNode node = this.root;
	        // The first token is not stored in the tree
	        tokens.nextToken();
	        while (tokens.hasMoreTokens())
	        {
	            String token = tokens.nextToken();
	
	            // Add unless already present
	            if (!node.hasChild(token))
	            {
	                node.addChild(token, new ErrorMatchNode());
	            }
	
	            node = node.getChild(token);
	            if (singlePass)
	            	break;
	        }
	
	        // Now at leaf: store match in terminal node
	        node.setMatch(stringMatch);
	        status = false;
        }
        return status;
    }

	/**
	 * Run the StringMatch programs against the messages of the exception and its causes. 
	 * 
	 * @param t
	 */
	public boolean matchesAny(Throwable t)
	{
		boolean matched = false;
		boolean singlePass = RuntimeFlags.singlePass;
		
		if (t == null)
			return matched;
		
		while (t != null)
		{
			// Match the full message
			String message = t.getMessage();
			for (StringMatch match : this.matches)
			{
				if (match.matchString(message))
				{
					return true;
				}
	            if (singlePass)
	            	return false;
			}
			
			if (StringUtils.areEqual(this.pattern, WILDCARD))
			{
				// This was a wildcard, no more matching possible.
				break;
			}
	
			// Iterate over exception causes, if any
	getNextCause:
			{
				t = t.getCause();
				if (singlePass)
				{
					t = null;
					break getNextCause;
				}
			}
		}

		return matched;
	}

	public boolean matchesTree(Throwable t)
    {
        if (StringUtils.areEqual(this.pattern, WILDCARD))
        {
            return true;
        }

        String message = t.getMessage();
        ErrorMatchNode node = this.root;
        if (node.hasMatch())
        {
            StringMatch stringMatch = node.getMatch();
            if (stringMatch.matchString(message))
            {
                return true;
            }
        }

        // Base matches on individual exception type string 
        return matchCauses(t, node, message);
    }

    /**
     * Walks the cause chain, following tree nodes named by the cause types, and matches the message at nodes that
     * hold a string match.
     */
    private boolean matchCauses(Throwable throwable, ErrorMatchNode node, String message)
    {
    	boolean singlePass = RuntimeFlags.singlePass;
    	
        while (throwable != null)
        {
            Throwable cause = throwable.getCause();
            if (cause == null)
            {
                break;
            }

            String simpleName = ClassNameUtil.getClassName(cause.getClass());
            if (node.hasChild(simpleName))
            {
                ErrorMatchNode child = node.getChild(simpleName);

                if (child.hasMatch())
                {
                    StringMatch stringMatch = child.getMatch();
                    if (stringMatch.matchString(message))
                    {
                        return true;
                    }
                }
                if (matchCauses(cause, child, message))
                {
                    return true;
                }
            }

            throwable = cause;
            if (singlePass)
            	break;
        }

        return false;
    }

}
