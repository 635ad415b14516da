/*
 * Binds interceptors to one named class at a time, when that class is first reported. The
 * constructor registers one instance each of JdbcStatementInterceptor, GetConnectionInterceptor
 * and JdbcUpdateBatchInterceptor with the fast interceptor registry. instrument later binds those
 * same classes to three method-signature lists taken from the shared interceptionPoints. Bindings
 * are built only when monitorFilter's addStatementClassName reports the name as added, and they
 * are grouped between the inherited beginUpdate and commitUpdate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.GetConnectionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcUpdateBatchInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic.JdbcInterceptionPoints.interceptionPoints;

import java.util.List;

public class JdbcConnectionInstrumenter extends BaseInstrumenter {
	private static final Logger logger = Logger.getLogger(decode(toChars("")));

	private final JdbcClassRegistry monitorFilter;

  private static final String[] strings =  {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	  };


	/**
	 * Registers the interceptor instances whose classes instrument later names in its
	 * InterceptorBinding objects; JdbcStatementInstrumenter's bindings also name
	 * GetConnectionInterceptor and JdbcUpdateBatchInterceptor, which are registered here.
	 */
	public JdbcConnectionInstrumenter(InstrumentationContext context, JdbcClassRegistry filter) {
		super(logger, context, false);
		this.monitorFilter = filter;
		
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new JdbcStatementInterceptor() );
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new GetConnectionInterceptor() );
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new JdbcUpdateBatchInterceptor() );
	}


	 /**
	  * Returns what addStatementClassName returned. False means nothing was bound and only the
	  * debug line runs. True after a commit, and also true after a caught BciEngineException: with
	  * AgentFlags.controlState 0 it returns at once, otherwise it falls through to the closing
	  * debug line and still returns true.
	  */
	 public boolean instrument(String className){

		if (logger.isDebugEnabled()){
			logger.debug(strings[4] + className + "");
		}

		// The registry decides whether this class name is new; all binding work below depends on
		// this result.
		boolean added = monitorFilter.addStatementClassName(className);

		if (added){
			try{

				beginUpdate();

				// Pairs the statementPoints signatures (via getConnectionInterceptors) with
				// JdbcStatementInterceptor, despite the local name.
				MethodMatcher2 connectionMatchTemplate = new MethodMatcher2(className,
						getConnectionInterceptors());

				addBinding(new InterceptorBinding(connectionMatchTemplate, JdbcStatementInterceptor.class));

				// Pairs the commitPoints signatures with GetConnectionInterceptor.
				MethodMatcher2 preparedMatchTemplate = new MethodMatcher2(className,
						getPreparedStatementInterceptors());

				addBinding(new InterceptorBinding(preparedMatchTemplate, GetConnectionInterceptor.class));

				// Pairs the updateBatchPoints signatures with JdbcUpdateBatchInterceptor.
				MethodMatcher2 callableMatchTemplate = new MethodMatcher2(className,
						getCallableStatementInterceptors());

				addBinding(new InterceptorBinding(callableMatchTemplate, JdbcUpdateBatchInterceptor.class));

				// The boolean from commitUpdate is not checked, so the info line below runs
				// whether or not the commit reports a change.
				commitUpdate();

				logger.info(strings[3] + className + "");

				return added;
			}
			catch (BciEngineException e){
				e.log(logger, this.getClass().getSimpleName() + strings[1]);
				// A zero controlState ends the call here; any other value continues to the debug
				// line below.
				if (AgentFlags.controlState == 0){
					return added;
				}
			}
		}

		// Reached when the name was not added, or after a caught exception with a nonzero
		// controlState.
		if (logger.isDebugEnabled()){
			logger.debug(strings[2] + className + strings[0]);
		}

		return added;

	}

	List<MethodSignature> getConnectionInterceptors() {
		return interceptionPoints.statementPoints().getMethodSignatures();

	}

	List<MethodSignature> getPreparedStatementInterceptors() {
		return interceptionPoints.commitPoints().getMethodSignatures();

	}

	List<MethodSignature> getCallableStatementInterceptors() {
		return interceptionPoints.updateBatchPoints().getMethodSignatures();

	}

	// strings are stored xor-masked; single characters carry an extra mask
	private static char[] toChars(String value) {
		// The array is changed in place and the same array is returned to decode.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x11;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// Each char is XORed with a key picked by index mod 5, so the five keys repeat every five
		// chars; index 7, for example, has 7 % 5 = 2 and uses 69. Interning makes equal results
		// share one String instance.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 17;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
