/*
 * Routes REST requests to a fixed, ordered chain of three resolvers that share one
 * ExitCallRegistry. dispatchAll hands the request to each handler's applyTimestamp in list order.
 * dispatchFirstMatch looks for a resolver whose isApplicable accepts the request, initialises it
 * from that request and remembers it in currentHandler. It logs a message when the chosen
 * resolver's class differs from the one chosen before.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class ExitCallDispatcher implements ConfigListener
{
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare(""))};

    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Filled only in the constructor; the order of the adds decides which resolver
     * dispatchFirstMatch tries first, and so which one wins when several apply.
     */
    private final List<ExitCallResolverBase> handlers;
    /**
     * Last resolver chosen by dispatchFirstMatch. It stays null until some request matches and is
     * left unchanged when none does.
     */
    protected ExitCallResolverBase currentHandler;

    public ExitCallDispatcher(ExitCallRegistry exitCallRegistry)
    {
        boolean flag = AgentFlags.primaryFlag;
        handlers = new ArrayList<>();
        // Precedence comes from this order: a request accepted by several resolvers goes to the
        // earliest one added.
        handlers.add(new MachinesConfigResolver(exitCallRegistry));
        handlers.add(new UnresolvedBackendResolver(exitCallRegistry));
        handlers.add(new RemoteExitCallHandler(exitCallRegistry));
        if (flag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    @Override
    public void dispatchAll(RestRequest request) {
        boolean flag = AgentFlags.primaryFlag;
        for (ExitCallResolverBase h : handlers) {
            // Every handler receives the same request object in turn, so a later handler works on
            // the request after the earlier handlers have run.
            h.applyTimestamp(request);
            if (flag) {
                break;
            }
        }
    }

    @Override
    public void dispatchFirstMatch(RestRequest request) {
        boolean flag = AgentFlags.primaryFlag;
        for (ExitCallResolverBase h : handlers) {
            if (h.isApplicable(request)) {
                // Classes are compared, not instances, so switching between two resolvers of one
                // class is not logged. The first match after construction is never logged, because
                // currentHandler is still null.
                if (currentHandler != null && !h.getClass().equals(currentHandler.getClass())) {
                    logger.info(STRINGS[1] + currentHandler.getName() + STRINGS[0] + h.getName());
                }
                // initFromConfig runs before currentHandler is replaced, so if it throws,
                // currentHandler still names the previous resolver.
                h.initFromConfig(request);
                currentHandler = h;
                // With primaryFlag false, the first applicable resolver ends the search; later
                // resolvers are neither checked nor initialised.
                if (!flag) {
                    return;
                }
            }
            if (flag) {
                break;
            }
        }
    }

    // First step of decoding an obfuscated string constant.
    private static char[] prepare(String s) {
        // Only a one-char input has its single char XORed here; longer input passes through
        // unchanged to decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] chars) {
        // Each char is XORed in place with a key that cycles every five positions, so position 7
        // takes the case-2 key because 7 % 5 = 2. The result is interned, so equal constants share
        // one String.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
