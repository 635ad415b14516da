/*
 * Registers the bytecode interception points for CQL remoting calls, using a MatchPointRegistrar
 * created by initialize. initialize must run first, because registerMatchPoints uses that
 * registrar. registerMatchPoints wraps everything in begin and commit: the CQL points go in first,
 * then the remoting points. Each point pairs a MatchRule with an interceptor class. The rule names
 * a class and either a method matcher or an exact method name, all taken by index from the strings
 * table. That table is decoded once by xorDecode when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SignatureMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CqlRemotingMatchPoints extends RemotingDetailExtractor
{
	private static final Logger LOGGER = Logger.getLogger(xorDecode(toXorChars(""))); //$NON-NLS-1$
	/**
	 * Entries are used only by position below, so inserting or removing one shifts every later
	 * index that the rules depend on.
	 */
	private static final String[] strings = new String[] {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
	
	/**
	 * Set only by initialize; calling registerMatchPoints first fails with a NullPointerException.
	 */
	private MatchPointRegistrar builder;
	
	/**
	 * Only the instrumentation context is used here; each call replaces the registrar with a fresh
	 * one tied to LOGGER.
	 */
	public void initialize(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService, TransactionMatchPointConfig config, ServiceEndpointRules endpointRules)
	{
		builder = new MatchPointRegistrar(LOGGER, instrumentationContext);
		
	}

	public void registerMatchPoints()
	{
		try
		{
			// begin has to come before any register. commit is reached only if both groups
			// register without throwing; otherwise the catch just logs and commit is skipped.
			builder.begin();
			
			addCqlMatchPoints();
			
			addRemotingMatchPoints();
			
			builder.commit();
			
		}
		catch (BciEngineException e)
		{
			// The log message is the simple class name followed by strings[0].
			e.log(LOGGER, getClass().getSimpleName() + strings[0]);
		}
	}

	private void addRemotingMatchPoints() {
		// The method matcher is built from strings[2], strings[6] and a one-element array holding
		// strings[1], and the rule applies it to class strings[5].
		MethodMatcher methodMatcher = new MethodMatcher(strings[2], strings[6], new String[] {strings[1]});
		MatchRule methodRule = new MatchRule(strings[5], methodMatcher);
		InterceptionPoint techPoint = new InterceptionPoint(methodRule, CqlRemotingResponseExitPoint.class);
		builder.register(techPoint);	
		
		// Both error points use CqlRemotingErrorExitPoint. This one reuses class strings[5] from
		// the response point; the next reuses class strings[4] from the root point in
		// addCqlMatchPoints.
		MatchRule errorRule = new MatchRule(strings[5], new StringMatch(StringMatchType.EQUALS, strings[7]));
		InterceptionPoint errorPoint = new InterceptionPoint(errorRule,CqlRemotingErrorExitPoint.class);
		builder.register(errorPoint);
		
		MatchRule secondErrorRule = new MatchRule(strings[4], new StringMatch(StringMatchType.EQUALS, strings[3]));
		errorPoint = new InterceptionPoint(secondErrorRule,CqlRemotingErrorExitPoint.class);
		builder.register(errorPoint);
		
	}

	private void addCqlMatchPoints() {
		// Read once per call. When true, each prefix/suffix grid below registers only its first
		// combination instead of the full cross product.
		boolean breakLoops = AgentFlags.loopBreak;
		MatchRule rootRule = new MatchRule(strings[4], new StringMatch(StringMatchType.EQUALS, strings[2]));
		InterceptionPoint rootPoint  = new InterceptionPoint(rootRule, CqlRemotingOutgoingCorrelationExitPoint.class);
		builder.register(rootPoint);
		
		// one rule for every prefix and suffix combination of class names
		for (String prefix : nameSegments)
		{
			// Example: two prefixes and three suffixes give six class names, each matched on
			// method strings[9]; with breakLoops set, only prefix 0 plus suffix 0 is registered.
			for (String suffix : valueSegments)
			{
				String statementInterceptorClass = prefix + suffix;
				MatchRule statementRule = new MatchRule(statementInterceptorClass, new StringMatch(StringMatchType.EQUALS, strings[9]));
				InterceptionPoint statementPoint = new InterceptionPoint(statementRule,com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CQLRemotingExitPointInterceptor.class);
				builder.register(statementPoint);
				// Both breaks are needed: this one stops after the first suffix, and the outer one
				// stops after the first prefix.
				if (breakLoops) break;
			}
			if (breakLoops) break;
		}

		// A second correlation rule on the same method strings[15], for class strings[19], is
		// registered later in this method.
		MatchRule correlationRule = new MatchRule(strings[18], new StringMatch(StringMatchType.EQUALS, strings[15]));
				
		InterceptionPoint correlationPoint = new InterceptionPoint(correlationRule, CqlRemotingIncomingCorrelationInterceptor.class);
		builder.register(correlationPoint);

		// A matching BinaryRemotingInterceptor point for class strings[11] and method strings[17]
		// is added at the end of this method.
		MatchRule endPoint = new MatchRule(strings[12], new StringMatch(StringMatchType.EQUALS, strings[8]));
		
		InterceptionPoint endInterceptor = new InterceptionPoint(endPoint, BinaryRemotingInterceptor.class);
		
		builder.register(endInterceptor);
		
		// one rule for every prefix and suffix combination of class names
		for (String prefix : nameSegments)
		{
			for (String suffix : valueSegments)
			{
				// Same grid as the statement loop above, but matched on method strings[21] and
				// routed to the marker interceptor.
				String markerClass = prefix + suffix;
				MatchRule markerRule = new MatchRule(markerClass, new StringMatch(StringMatchType.EQUALS, strings[21]));
				InterceptionPoint markerPoint = new InterceptionPoint(markerRule, CqlRemotingMessageMarkerInterceptor.class);
				builder.register(markerPoint);
				if (breakLoops) break;
			}
			if (breakLoops) break;
		}
		
		// This is the only point in this method matched by a full SignatureMatcher (strings[13],
		// strings[16], stringArrayR) instead of an exact method name.
		MethodSignature exitSignature = new MethodSignature(strings[13], strings[16], stringArrayR);
	    SignatureMatcher exitMatcher = new SignatureMatcher(exitSignature);
	    MatchRule exitRule = new MatchRule(strings[14], exitMatcher);
	    InterceptionPoint exitPoint = new InterceptionPoint(exitRule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.DatastaxReflectionInterceptor.class);
	    builder.register(exitPoint);
	    
		// This point and the next reuse the statement interceptor and method strings[9] for
		// classes strings[20] and strings[10]. They sit outside the grid, so breakLoops never
		// skips them.
		MatchRule secondStatementRule = new MatchRule(strings[20], new StringMatch(StringMatchType.EQUALS, strings[9]));
		
		InterceptionPoint secondStatementPoint = new InterceptionPoint(secondStatementRule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CQLRemotingExitPointInterceptor.class);
		
		builder.register(secondStatementPoint);
		
		MatchRule thirdStatementRule = new MatchRule(strings[10], new StringMatch(StringMatchType.EQUALS, strings[9]));
				
		InterceptionPoint thirdStatementPoint = new InterceptionPoint(thirdStatementRule, com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CQLRemotingExitPointInterceptor.class);
		builder.register(thirdStatementPoint);

		MatchRule secondCorrelationRule = new MatchRule(strings[19], new StringMatch(StringMatchType.EQUALS, strings[15]));
				
		InterceptionPoint secondCorrelationPoint = new InterceptionPoint(secondCorrelationRule, CqlRemotingIncomingCorrelationInterceptor.class);
		builder.register(secondCorrelationPoint);

		MatchRule secondEndPoint = new MatchRule(strings[11], new StringMatch(StringMatchType.EQUALS, strings[17]));
		
		InterceptionPoint secondEndInterceptor = new InterceptionPoint(secondEndPoint, BinaryRemotingInterceptor.class);
		builder.register(secondEndInterceptor);
		
	}
	
	public CqlRemotingMatchPoints(IConfigManager configManager)
	{
	}
	
	/**
	 * Returns a new char array of the string. For a one-character input only, that char is first
	 * XORed with 'V'.
	 */
	private static char[] toXorChars(String str) {
		char[] tempStringAsCharArray = str.toCharArray();
		
		if(tempStringAsCharArray.length == 1)
			tempStringAsCharArray[0] ^= 'V';
		
		return tempStringAsCharArray;
	}
	
	/**
	 * XORs each char in place with a key chosen by index mod 5: 19, 74, 127, 103, 86. For example,
	 * index 7 gives 7 % 5 = 2, so key 127. A one-character input from toXorChars therefore ends up
	 * XORed with 86 and then 19, a net 69.
	 */
	private static String xorDecode(char[] stringAsCharArray)  {
		
		int len = stringAsCharArray.length;
		
		for(int i = 0; i < len; i++) {
			int currentInt;
			char currentChar = stringAsCharArray[i];
			
			switch(i % 5) {
				case 0:
					currentInt = 19;
					break;
				case 1:
					currentInt = 74;
					break;
				case 2:
					currentInt = 127;
					break;
				case 3:
					currentInt = 103;
					break;
				default:
					currentInt = 86;
			}
			
			stringAsCharArray[i] = (char) (currentChar ^ currentInt);
		}
		
		// Interning makes equal decoded names share one String instance.
		return (new String(stringAsCharArray)).intern();
	}
	
	
}
