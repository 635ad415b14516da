/*
 * Keeps the agent's error-detection settings and pushes them into the components that act on them.
 * The constructor wires an HttpErrorDetector into a new ErrorCollector and registers logger
 * interceptors. It also subscribes this object to four config properties, so that
 * servicePropertyChanged can adjust single limits at runtime. applyConfiguration takes a whole
 * ErrorConfiguration and, unless its text equals the last one applied, refreshes ignore rules,
 * HTTP error code ranges and redirect pages in that order. Transaction start and end events go
 * straight to the ErrorCollector, and the rule arrays are swapped whole through volatile fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSettingsProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoDataGathererConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorBucket;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLoggerConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionFactory;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class ErrorConfigurator implements ErrorSubsystem, ServicePropertyListener, ErrorSettingsProvider {

    static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
	
		/**
		 * Message fragments and property names looked up by index. Entry 13 is the first argument
		 * of every listener registration, and entries 7 and 9 are the property names that
		 * servicePropertyChanged maps to the error limit and the pending event limit.
		 */
		private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Property whose non-empty value is parsed into the default HTTP error codes of HttpErrorRule.
     */
    public final static String errorCodePropertyKey = decodeString(decodeChars(""));
    /**
     * Property whose value, parsed as an int, sets the StackTraceFormatter maximum depth.
     */
    public final static String errorPropertyKey = decodeString(decodeChars(""));

	private final ErrorLoggerConfigurator loggerMonitor;
	private final ErrorCollector errorMatcher;

    private final HttpErrorDetector redirectHandler;
    private final StackTraceFormatter errorSettings;

	/**
	 * This class only ever assigns a freshly built array here and never writes into one, so a
	 * reader that fetched the array keeps a consistent set of rules.
	 */
	private volatile HttpErrorRule[] httpErrorCodes;
	private volatile ErrorRedirectRule[] redirectPages;

	private volatile boolean markTransactionAsError = true;
	/**
	 * Cached by updateHasErrorCodeRanges: true when any configured rule is enabled or, failing
	 * that, when HttpErrorRule reports enabled default codes.
	 */
	private volatile boolean hasErrorCodeRanges;

	/**
	 * Starts at 50 and is changed only through the strings[7] property.
	 */
	private volatile int errorLimit = 50;

    // text of the last applied configuration
	private volatile String lastConfigText;
	
	/**
	 * The rule arrays start empty, so the getters and updateHasErrorCodeRanges never see null. The
	 * detector exists before the collector that receives it, and the listeners are registered only
	 * after every field a property callback touches has been set.
	 */
	public ErrorConfigurator(InstrumentationContext instrumentationContext, IConfigManager configManager,
			CommonServices service, AgentContext ac, Scheduler scheduler) {

		// the redirect detector is handed to the error matcher below
        redirectHandler = new HttpErrorDetector(this, ac);

		this.loggerMonitor = new ErrorLoggerConfigurator(instrumentationContext, configManager);
		loggerMonitor.registerInterceptors();

		this.httpErrorCodes = new HttpErrorRule[0];
		this.redirectPages = new ErrorRedirectRule[0];
        errorSettings = StackTraceFormatter.getInstance();
		this.errorMatcher = new ErrorCollector(configManager, service, scheduler, ac, redirectHandler);
		configManager.registerConfigPropertyChangeListener(strings[13], errorPropertyKey, this);
		configManager.registerConfigPropertyChangeListener(strings[13], errorCodePropertyKey, this);
		configManager.registerConfigPropertyChangeListener(strings[13], strings[9], this);
        configManager.registerConfigPropertyChangeListener(strings[13], strings[7], this);


		// With both arrays still empty here, the flag depends only on whether HttpErrorRule has
		// enabled default codes.
		updateHasErrorCodeRanges();
	}

	private static void ignoreLoggerNames(String[] ignoreLoggerNames) {
        AbstractInterceptor.setIgnoreLoggerNames(ignoreLoggerNames);
	}

	@Override
	public void start() {
		// Resets the collector on each start; stop leaves everything as is, so a later start works
		// on the same collector.
		this.errorMatcher.reset();
	}

	@Override
	public void stop() {
	}

	@Override
	public void handleTransactionStart(ErrorInfo ti) {
		// A null event is dropped here, while handleTransactionEnd hands its argument to resubmit
		// without a null check.
		if (ti == null) return;
		errorMatcher.offer(ti);
	}

	@Override
	public void handleTransactionEnd(ErrorInfo ti) {
        errorMatcher.resubmit(ti);
	}

	public HttpErrorDetector getRedirectHandler() {
		return this.redirectHandler;
	}

	public HttpErrorRule[] getHttpErrorCodes() {
		return this.httpErrorCodes;
	}
	
	public ErrorRedirectRule[] getRedirectPages() {
		return this.redirectPages;
	}
	
	/**
	 * Change detection relies on ErrorConfiguration.toString: two configurations with equal text
	 * count as the same, and the second is skipped. lastConfigText is set only after all three
	 * updates return, so if one throws, the same configuration is applied again on the next call.
	 */
	public void applyConfiguration(ErrorConfiguration config) {
		if(config==null){
			return;
		}
		String configText = config.toString();		
		if(configText.equals(lastConfigText)){
			// no need to update the settings
			return;
		}
		
		updateIgnoreRules(config);
		updateHttpErrorCodes(config);
		updateRedirectPages(config);
		
		this.lastConfigText = configText;
	}

	private void updateRedirectPages(ErrorConfiguration config) {

        // When AgentFlags.stateUd is set, the loop stops after the first page.
        boolean micro = AgentFlags.stateUd;

		ErrorRedirectPage[] pagesInProps = config.getErrorRedirectPages();
		
		// A null or empty page list clears every redirect rule. Disabled pages are left out, so a
		// list of only disabled pages also ends with an empty array.
		if (pagesInProps != null && pagesInProps.length != 0) {
			List<ErrorRedirectRule> redirectPages = new ArrayList<ErrorRedirectRule>();

            for(ErrorRedirectPage page : pagesInProps) {
				if (!page.isDisable()) {
					redirectPages.add(new ErrorRedirectRule(page.getName(), page.getMatch()));
				}

                if(micro){
                    break;
                }
            }

			if (redirectPages.size() > 0){
                logger.info(strings[15] + redirectPages);
            }
			// replace the volatile with the list pages
			this.redirectPages = CollectionFactory.toArray(redirectPages, new ErrorRedirectRule[redirectPages.size()]);
		} else {
			this.redirectPages = new ErrorRedirectRule[0];
		}
	}

	/**
	 * Builds the rule array and the overall code range given to the detector. min and max start
	 * from the default range when default codes are enabled, or from null otherwise, and each
	 * enabled range can only widen them. Example with defaults disabled: ranges 404-404, 500-503
	 * and a disabled 300-399 give min 404 and max 503, while all three rules go into the array.
	 */
	private void updateHttpErrorCodes(ErrorConfiguration config) {

        boolean micro = AgentFlags.stateUd;

		HttpErrorReturnCode[] codeRanges = config.getHttpErrorReturnCodes();

		TransactionMonitor tms = TransactionMonitorService4.getTransactionMonitor();
		BatchEntry minCode = null;
		BatchEntry maxCode= null;
		if(TransactionMonitorService4.getInstance().isDefaultErrorCodesEnabled()) {
            minCode = new BatchEntry(HttpErrorRule.getDefaultRange().getLowerBound());
            maxCode = new BatchEntry(HttpErrorRule.getDefaultRange().getUpperBound());
        }

        // empty or null array will clear the error codes
		List<HttpErrorRule> newRanges = new ArrayList<HttpErrorRule>();
		if (codeRanges != null) {

			for (HttpErrorReturnCode code : codeRanges) {
				if (!code.isDisable()) {
                    
					// A null bound means nothing has set it yet, so the first enabled range sets
					// both.
					if (minCode == null || code.getLowerBound() < minCode.getValue()) {
						minCode = new BatchEntry(code.getLowerBound());
					}
					if (maxCode == null || code.getUpperBound() > maxCode.getValue()) {
						maxCode = new BatchEntry(code.getUpperBound());
					}
				}

				// Disabled ranges are still kept, carrying their flag; updateHasErrorCodeRanges
				// counts only the rules whose isEnabled is true.
				newRanges.add(new HttpErrorRule(code.getName(), code.getLowerBound(), code.getUpperBound(), code.isDisable()));

                if(micro){
                    break;
                }
			}
		}

		// replace the volatile with the list of ranges
		this.httpErrorCodes = CollectionFactory.toArray(newRanges, new HttpErrorRule[newRanges.size()]);

		// set the min and max error codes on the detector
		this.redirectHandler.setErrorCodeRange(minCode, maxCode);
		// Runs after httpErrorCodes is replaced, because it reads that field.
		updateHasErrorCodeRanges();

		if (newRanges.size() > 0) logger.info(strings[14] + newRanges);
	}

	/**
	 * Pushes the exception ignore lists into the collector and the root-cause frame limit into
	 * PojoDataGathererConfig. It also sets the stack trace line limit on StackTraceFormatter,
	 * hands custom logger definitions to the logger configurator and ignored logger names to
	 * AbstractInterceptor, and passes the whole configuration to ErrorInterceptorConfig.
	 */
	private void updateIgnoreRules(ErrorConfiguration config) {
		String[] ignoreClasses = config.getIgnoreExceptions();
		String classes = CollectionFactory.arrayToString(ignoreClasses);
		logger.info(strings[5] + classes);

		StringMatch[] msgPatterns = config.getIgnoreExceptionMsgPatterns();
		String patterns = CollectionFactory.arrayToString(msgPatterns);
		logger.info(strings[3] + patterns);
		
		this.errorMatcher.addIgnoreRules(ignoreClasses, msgPatterns);
		
		int max = config.getMaxFramesInRootCause();
		PojoDataGathererConfig.setMaxFramesInRootCause(max);
		logger.info(strings[2] + max); 

		int slt = config.getStackTraceLineLimit();
		// This is the same depth that errorPropertyKey changes at runtime, so whichever of the two
		// runs last decides it.
		this.errorSettings.setMaxDepth(slt);
		logger.info(strings[1] + slt);
		
		// register the custom loggers
		loggerMonitor.registerCustomLoggers(config.getCustomerLoggerDefinitions());
		
		// ignore messages from the following loggers
		String[] ignoreLoggerNames = config.getIgnoreLoggerNames();
		String ignoreNames = CollectionFactory.arrayToString(ignoreLoggerNames);
		logger.info(strings[4] + ignoreNames);
		ignoreLoggerNames(ignoreLoggerNames);
		
		ErrorInterceptorConfig.configure(config);

        // When capture is off, addMatchRules is not called at all.
        if(config.isCaptureLoggerErrorAndFatalMessages()){
            String loggerMsgRegularExpressions = CollectionFactory.arrayToString(config.getIgnoreLoggerMsgPatterns());
            logger.info(strings[0] + loggerMsgRegularExpressions);
            this.errorMatcher.addMatchRules(config.getIgnoreLoggerMsgPatterns());
        }

        // Read through isMarkTransactionAsError; it keeps its default of true until a
        // configuration is applied.
        markTransactionAsError = config.isMarkTransactionAsErrorOnErrorMessageLog();
	}

	public ErrorCollector getErrorMatcher() {
		return this.errorMatcher;
	}

	/**
	 * Dispatches on the property name. With AgentFlags.stateUd unset, a recognised name returns
	 * right after its handler and any other name ends in the warning at the bottom. With the flag
	 * set, the checks run in turn, and the warning is reached unless one of them returns early.
	 */
	@Override
	public void servicePropertyChanged(String moduleName, String name, String value) {

        boolean micro = AgentFlags.stateUd;

        logger.info(strings[12] + name + strings[11] + value + "");

        if(name.equals(errorPropertyKey)){
            // The current depth is passed to parseInt as its default.
            errorSettings.setMaxDepth(StringUtils.parseInt(value, errorSettings.getMaxDepth()));

            if(!micro){
                return;
            }
        }

        if(name.equals(errorCodePropertyKey)){

            // empty error codes will not clear/disable them
            if (value == null || value.length() <= 0) {
                // do not clear the error codes
                return;
            }

            // The current default codes are passed to parseCodes as its fallback.
            HttpErrorRule.setDefaultCodes(StringUtils.parseCodes(value, HttpErrorRule.getDefaultCodes()));

            if(!micro){
                return;
            }
        }

        if(name.equals(strings[7])){
            // The current limit is passed to parseInt as its default.
            errorLimit = StringUtils.parseInt(value, errorLimit);

            if(!micro){
                return;
            }
        }

        if(name.equals(strings[9])){
            
            if(StringUtils.isBlank(value)){
                return;
            }

            // 500 is the fallback passed to parseInt. A result of 0 or below logs a warning and
            // leaves the pending limit unchanged, while 200 sets it to 200.
            int length = StringUtils.parseInt(value, 500);

			if (length <= 0) {
				// do not clear the error limit
				logger.warn(strings[8]);
                return;
			}

            ErrorEventProcessor.setPendingLimit(length);

            if(!micro){
                return;
            }
        }

        logger.warn(strings[6] + name + strings[10]);
	}

    /**
     * Indicates whether the transaction should be marked as error
     * when an error message log is captured.
     * 
     * @return The markTransactionAsError flag as per the agent configuration
     */
	public boolean isMarkTransactionAsError() {
		return this.markTransactionAsError ;
	}

    /**
     * @return The configured error limit
     */
	public int getErrorLimit() {
		return this.errorLimit;
	}

	public boolean hasErrorCodeRangesFlag() {
		return hasErrorCodeRanges;
	}

	/**
	 * Scans the current rules and stops at the first enabled one; only when none is enabled does
	 * it ask HttpErrorRule for enabled default codes. Example: rules [disabled, enabled] give true
	 * without checking the defaults, and no rules with no enabled defaults give false.
	 */
	private void updateHasErrorCodeRanges() {

        boolean micro = AgentFlags.stateUd;

        boolean hasRangeDefs = false;

        if(this.httpErrorCodes != null) {
            for(HttpErrorRule r : this.httpErrorCodes) {
                if(r.isEnabled()){
                    hasRangeDefs = true;
                    if(!micro)break;
                }
                if(micro)break;
            }
        }
        
        // fall back to the predefined error codes
        if(!hasRangeDefs) {
            hasRangeDefs = HttpErrorRule.hasEnabledDefaultCodes();
        }

		this.hasErrorCodeRanges = hasRangeDefs;
	}

	/**
	 * Looks the response code up through the collector's getStatistics; the redirect rules held in
	 * this class are not consulted.
	 */
	public HttpErrorBucket findErrorRedirect(int responseCode){
		return errorMatcher.getStatistics(responseCode);
	}

	public ErrorLoggerConfigurator getLoggerMonitor() {
		return loggerMonitor;
	}


    /**
     * Turns the text into a char array, first XOR-ing the character when there is exactly one, and
     * returns that array for decodeString.
     */
    private static char[] decodeChars(String tmpValue) {
        char[] localValue = tmpValue.toCharArray();
        if (localValue.length == 1) {
            localValue[0] ^= 28;
        }
        return localValue;
    }

    /**
     * Rewrites the array in place, XOR-ing each character with one of five constants picked by its
     * index modulo 5, then returns the interned string.
     */
    private static String decodeString(char[] localValue) {
        for (int i = 0, iend = localValue.length; i < iend; i++) {
            char localChar;
            switch (i % 5) {
                case 0:
                    localChar = (char) (localValue[i] ^ 14);
                    break;
                case 1:
                    localChar = (char) (localValue[i] ^ 21);
                    break;
                case 2:
                    localChar = (char) (localValue[i] ^ 57);
                    break;
                case 3:
                    localChar = (char) (localValue[i] ^ 64);
                    break;
                default:
                    localChar = (char) (localValue[i] ^ 28);
                    break;
            }
            localValue[i] = localChar;
        }
        String localName = (new String(localValue)).intern();
        return localName;
    }
}
