/*
 * Decides whether an EJB match rule applies to an intercepted invocation by testing the target
 * class against each criterion the rule carries. matches unpacks the context and rule,
 * matchesInvocation picks the class and name to test, and matchesClass runs six checks in a fixed
 * order: EJB type, EJB name, class name, business interface, extended class and method name. Each
 * check passes when its criterion is null, stops the chain by returning false when the criterion
 * fails, and sets a shared AtomicReference flag when it succeeds. The final answer is that flag,
 * so at least one criterion must really match. Log texts and reflection lookup names come from a
 * static string table built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CachedClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps no instance fields. All state lives in statics or in the per-call matched flag, so one
 * instance can serve many calls at once.
 */
public class EjbTransactionMatcher implements EntryPointHandler
{
	
	/**
	 * Table indexed by position throughout the class. Each entry is built by passing a literal
	 * through decodeString and then encodeString while the class is initialised.
	 */
	private static final String lookupStrings [] = { 
		encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString("")), encodeString(decodeString(""))
	
	};

	/**
	 * The logger name is built the same way as the table entries.
	 */
	private static final Logger log = Logger.getLogger(encodeString(decodeString("")));

	/**
	 * Public and mutable. It is filled once in the static block below, and matchesEjbName passes
	 * it to ReflectionUtil.readMarkerAttribute to find the marker that holds the EJB name
	 * attribute.
	 */
	public static final Set<String> ejbMarkerInterfaces =
			new HashSet<String>(4);

	static {
		// These are the same four table entries that matchesEjbInterfaceType tests for the
		// EJBLite, MDB and Web types.
		ejbMarkerInterfaces.add(lookupStrings [ 16 ]);
		ejbMarkerInterfaces.add(lookupStrings [ 11 ]);
		ejbMarkerInterfaces.add(lookupStrings [ 14 ]);
		ejbMarkerInterfaces.add(lookupStrings [ 18 ]);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean matches(final TransactionContext3 transctx, final IMatchPointRule pattern, final String methodName, final boolean isExactMatch)
	{
		// Both casts are unchecked. A context or rule of another type throws ClassCastException
		// out of this method, because only matchesInvocation catches exceptions.
		final ExecutionContext ctx = (ExecutionContext) transctx;
		// Without an invoked object there is no runtime class to inspect, so the call cannot
		// match.
		if (ctx.getInvocation().getInvokedObject() == null)
		{
			log.debug(lookupStrings [ 9 ] +
					  ctx.getInvocation().getMethodName() + lookupStrings [ 10 ] +
					  ctx.getInvocation().getClassName() + "");
			return false;
		}

		final EJBMatchRule ejbRule = (EJBMatchRule) pattern;
		return matchesInvocation(ejbRule, ctx, isExactMatch);
	}

	/**
	 * Chooses which class and name to test. If the context also implements CachedClassInfo and
	 * holds both a target class and a non-empty target name, those are used. Otherwise it uses the
	 * invoked object's runtime class and the invocation's method name. Any exception counts as no
	 * match.
	 */
	private boolean matchesInvocation(final EJBMatchRule ejbRule, final ExecutionContext ctx, final boolean isExactMatch)
	{
		try
		{
			if (ctx instanceof CachedClassInfo)
			{
				final CachedClassInfo cached = (CachedClassInfo) ctx;
				if (cached.getTargetClass() != null && !StringUtils.isEmpty(cached.getTargetName()))
					return matchesClass(ejbRule, cached.getTargetClass(), cached.getTargetName(), isExactMatch);
			}
			return matchesClass(ejbRule, ctx.getInvocation().getInvokedObject().getClass(), ctx.getInvocation().getMethodName(), isExactMatch);
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug(lookupStrings [ 0 ], e);
			return false;
		}
	}

	/**
	 * The name argument is read only by matchesMethodName. The other checks look at the class
	 * alone. A rule whose criteria are all null still returns false, because no check sets
	 * matched.
	 */
	public boolean matchesClass(final EJBMatchRule ejbRule, final Class clazz, final String name, final boolean isExactMatch)
	{
		final AtomicReference<Boolean> matched = new AtomicReference<Boolean>(false);

		if (log.isTraceEnabled())
			log.trace(lookupStrings [ 38 ] + clazz);
		try
		{

			// Each check returns true to continue and false to reject. The order matters only for
			// which check rejects first and for which debug lines get written.
			if (!matchesEjbType(ejbRule, clazz, name, matched)) {return false;}

			if (!matchesEjbName(ejbRule, clazz, name, matched)) {return false;}

			if (!matchesClassName(ejbRule, clazz, name, matched, isExactMatch)) {return false;}

			if (!matchesBusinessInterface(ejbRule, clazz, name, matched)) {return false;}

			if (!matchesExtendsClass(ejbRule, clazz, name, matched)) {return false;}

			if (!matchesMethodName(ejbRule, clazz, name, matched)) {return false;}
		}
		catch (final Exception e)
		{
			if (log.isDebugEnabled())
				log.debug(lookupStrings [ 37 ] + clazz.getName());
			return false;
		}

		if (log.isDebugEnabled())
		{
			log.debug(lookupStrings [ 36 ] + clazz.getName());
		}

		return matched.get();
	}

	/**
	 * Passes if either the marker-based check or the fallback check succeeds. The fallback runs
	 * only when the marker check fails. Exceptions are swallowed and count as a failed check,
	 * which rejects the class.
	 */
	private boolean matchesEjbType(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		try
		{
			if (log.isTraceEnabled()) {log.trace(lookupStrings [ 4 ]);}

			if (matchesEjbInterfaceType(ejbRule, clazz, name, matched)) {return true;}
			if (matchesEjbTypeFallback(ejbRule, clazz, name, matched)) {return true;}
		}
		catch (final Exception e) { }
		return false;
	}

	/**
	 * A null EJB type passes without setting matched. For a set type, the case's marker must be
	 * present on the class. On a hit, matched is set and the case leaves the switch only while
	 * AgentFlags.stateRd is 0. Every other path in a case returns false.
	 */
	private boolean matchesEjbInterfaceType(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (ejbRule.getEjbType() != null)
		{
			switch (ejbRule.getEjbType())
			{
			case EJBLite:
			{
				if (ReflectionUtil.isMarkedWith(clazz, lookupStrings [ 16 ]) ||
					ReflectionUtil.isMarkedWith(clazz, lookupStrings [ 11 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 12 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			case MDB:
			{
				if (ReflectionUtil.isMarkedWith(clazz, lookupStrings [ 14 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 13 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			case Web:
			{
				if (ReflectionUtil.isMarkedWith(clazz, lookupStrings [ 18 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 17 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			}

			// Reached only after a case breaks out with matched set. If matched is still false
			// here, the class is rejected.
			if (!matched.get())
			{
				if (log.isDebugEnabled())
					log.debug(clazz.getName() + lookupStrings [ 15 ]);
				return false;
			}
		}

		return true;
	}

	/**
	 * Same case layout as matchesEjbInterfaceType, but it tests with ReflectionUtil.hasTypeNamed
	 * and a different table entry for each type.
	 */
	private boolean matchesEjbTypeFallback(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (log.isDebugEnabled())
			log.debug(clazz.getName() + lookupStrings [ 22 ]);

		if (ejbRule.getEjbType() != null)
		{
			switch (ejbRule.getEjbType())
			{
			case EJBLite:
			{
				if (ReflectionUtil.hasTypeNamed(clazz, lookupStrings [ 24 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 12 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			case MDB:
			{
				if (ReflectionUtil.hasTypeNamed(clazz, lookupStrings [ 23 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 13 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			case Web:
			{
				if (ReflectionUtil.hasTypeNamed(clazz, lookupStrings [ 25 ]))
				{
					if (log.isDebugEnabled())
						log.debug(clazz.getName() + lookupStrings [ 17 ]);
					matched.set(true);
					if (AgentFlags.stateRd == 0)
						break;
				}
				return false;
			}
			}
		}

		return true;
	}

	/**
	 * Reads the EJB name attribute from whichever marker in ejbMarkerInterfaces the class carries.
	 * For example, if the attribute is absent on a class com.x.OrderBean, the rule pattern is
	 * tested against OrderBean.
	 */
	private boolean matchesEjbName(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (ejbRule.getEjbName() == null)
			return true;

		if (log.isDebugEnabled())
		{
			log.debug (
				lookupStrings [ 26 ] +
				ejbRule.getEjbName().getMatchPattern() +
				lookupStrings [ 31 ]);
		}

		String ejbName;

		try
		{
			ejbName = (String) ReflectionUtil.readMarkerAttribute (clazz, ejbMarkerInterfaces, lookupStrings [ 30 ]);
		} catch (ReflectionException2 e) {

			if (log.isDebugEnabled())
			{
				log.debug (
					lookupStrings [ 29 ] + e.getMessage(), e);
			}

			// A failed attribute read rejects the class outright instead of falling back to the
			// simple name.
			return false;
		}

		// no declared name: fall back to the simple class name
		if (StringUtils.isEmpty (ejbName))
		{
			ejbName = clazz.getSimpleName();
		}

		if (!ejbRule.getEjbName().matchString(ejbName))
		{
			if (log.isDebugEnabled())
			{
				log.debug(lookupStrings [ 28 ] + ejbName);
			}
			return false; // stop the matching immediately
		}

		matched.set(true);
		if (log.isDebugEnabled())
			log.debug(lookupStrings [ 27 ] + ejbName);

		return true;
	}

	private boolean matchesClassName(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched, final boolean isExactMatch)
	{
		if (ejbRule.getClassName() == null)
			return true;

		if (log.isDebugEnabled())
		{
			log.debug (lookupStrings [ 5 ] +
				ejbRule.getClassName().getMatchPattern() +
				lookupStrings [ 6 ] +
				clazz.getName());
		}

		// In exact mode the full class name alone is tested first. On a hit, the method returns
		// true at once when debug is off. When debug is on, it returns after logging only while
		// AgentFlags.stateRd is 0, and otherwise goes on to the hierarchy check.
		if (isExactMatch)
		{
			if (!ejbRule.getClassName().matchString(clazz.getName()))
			{
				if (log.isDebugEnabled())
				{
					log.debug (
						lookupStrings [ 7 ] +
						ejbRule.getClassName().getMatchPattern() +
						lookupStrings [ 6 ] +
						clazz.getName());
				}
				return false;
			}

			matched.set(true);
			if (!log.isDebugEnabled())
				return true;
			log.debug(lookupStrings [ 8 ] + clazz.getName());

			if (AgentFlags.stateRd == 0)
			{
				return true;
			}
		}

		// In non-exact mode the class passes if its own name or any superclass name matches the
		// pattern.
		if (!matchesClassHierarchy (ejbRule, clazz))
		{
			if (log.isDebugEnabled())
				log.debug (
					lookupStrings [ 7 ] +
					ejbRule.getClassName().getMatchPattern() +
					lookupStrings [ 6 ] +
					clazz.getName()
					);

			return false;
		}

		matched.set (true);
		if (log.isDebugEnabled())
			log.debug(lookupStrings [ 8 ] + clazz.getName());

		return true;
	}

	/**
	 * Walks from the class up through getSuperclass until null. For example, with B extends A and
	 * a pattern matching only A, B fails, then A matches and the method returns true. When
	 * AgentFlags.stateRd is not 0, only the class itself is tested.
	 */
	private boolean matchesClassHierarchy (final EJBMatchRule ejbRule, Class clazz)
	{
		/* match over the superlcass herarchy */
		while (clazz != null)
		{
			if (ejbRule.getClassName().matchString(clazz.getName()))
				return true;
			if (AgentFlags.stateRd == 0)
				clazz = clazz.getSuperclass(); else return false;
		}

		return false;
	}

	private boolean matchesBusinessInterface(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (ejbRule.getBusinessIntf() == null)
			return true;

		if (log.isDebugEnabled())
		{
			log.debug(lookupStrings [ 21 ] + ejbRule.getBusinessIntf());
		}

		// Passes when either a directly implemented interface or an interface inherited through
		// the hierarchy matches the business interface pattern.
		if (!ReflectionUtil.implementsInterfaceMatching(clazz, ejbRule.getBusinessIntf()) &&
			!ReflectionUtil.inheritsInterfaceMatching(clazz, ejbRule.getBusinessIntf()))
		{
			if (log.isDebugEnabled())
			{
				log.debug(lookupStrings [ 20 ] +
					ejbRule.getBusinessIntf() + "" +
					clazz.getName());
			}
			return false;
		}

		matched.set(true);
		if (log.isDebugEnabled())
		{
			log.debug(lookupStrings [ 19 ] +
				ejbRule.getBusinessIntf().getMatchPattern() + "" +
				clazz.getName());
		}

		return true;
	}

	private boolean matchesExtendsClass(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (ejbRule.getExtendsFromClass() == null)
			return true;

		if (log.isDebugEnabled())
			log.debug(lookupStrings [ 32 ] + ejbRule.getExtendsFromClass());

		// The class is rejected unless ReflectionUtil.extendsClassMatching finds the
		// extended-class pattern in its hierarchy.
		if (!ReflectionUtil.extendsClassMatching (clazz, ejbRule.getExtendsFromClass()))
		{
			if (log.isDebugEnabled())
			{
				log.debug (
					lookupStrings [ 35 ] +
					ejbRule.getExtendsFromClass() +
					lookupStrings [ 34 ] + clazz.getName()
				);
			}
			return false;
		}

		matched.set(true);
		if (log.isDebugEnabled())
			log.debug(lookupStrings [ 33 ] + ejbRule.getExtendsFromClass().getMatchPattern());

		return true;
	}

	/**
	 * Tries each method pattern against name and accepts on the first hit. A non-null but empty
	 * list returns false. When AgentFlags.stateRd is not 0, only the first pattern is tried.
	 */
	private boolean matchesMethodName(final EJBMatchRule ejbRule, final Class clazz, final String name, final AtomicReference<Boolean> matched)
	{
		if (ejbRule.getMethodMatchData() == null)
			return true;

		for (final StringMatch match : ejbRule.getMethodMatchData())
		{
			if (log.isDebugEnabled())
			{
				log.debug(lookupStrings [ 2 ] + clazz.getName() +
						lookupStrings [ 3 ] + name);
			}
			if (match.matchString(name))
			{
				if (log.isDebugEnabled())
				{
					log.debug(lookupStrings [ 1 ] + clazz.getName() +
							  lookupStrings [ 3 ] + name);
				}

				matched.set(true);
				return true;
			}

			if (AgentFlags.stateRd != 0)
			{
				break;
			}
		}
		return false;
	}

	/**
	 * Turns the literal into a char array. Only a one-character array is changed, by XOR-ing its
	 * single char with 0x6b. Longer arrays are returned unchanged.
	 */
	private static char[] decodeString(String lookupstring)
	{
		final char[] chars = lookupstring.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x6b;
		return chars;
	}

	/**
	 * XORs each char in place with a key picked by its index modulo 5. For example, index 7 gives
	 * 7 % 5 = 2 and uses 'r'. The result is interned, so equal table entries share one String
	 * instance.
	 */
	private static String encodeString(final char[] chars)
	{
		for (int x = 0, len = chars.length; x < len; ++x)
		{
			final char k;
			switch (x % 5)
			{
			case 0:
				k = '7';
				break;
			case 1:
				k = '?';
				break;
			case 2:
				k = 'r';
				break;
			case 3:
				k = '\007';
				break;
			default:
				k = 'k';
			}

			chars[x] = (char) (chars[x] ^ k);
		}
		return new String(chars).intern();
	}
}
