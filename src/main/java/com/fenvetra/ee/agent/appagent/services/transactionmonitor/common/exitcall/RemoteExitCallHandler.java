/*
 * Resolver for requests that delete backends. It applies when the deleted entities hold a BACKEND
 * entry, even an empty one, and resolve puts the backend ids from the request's entity-id map into
 * a fresh result as call ids; initFromConfig then adds the deleted ids to the removed ids and
 * offers the call ids as pending.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/** Takes the backends the controller deleted: the registry drops what refers to them. */
public class RemoteExitCallHandler extends ExitCallResolverBase {

    private static final Logger log = Logger.getLogger(RemoteExitCallHandler.class.getName());

    public RemoteExitCallHandler(ExitCallRegistry registry) {
        super(registry);
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    public boolean isApplicable(RestRequest request) {
        Map<?, ?> deleted = request.getDeletedEntities();
        return deleted != null && deleted.get(EntityType.BACKEND.toString()) != null;
    }

    @Override
    public ResolutionResult resolve(RestRequest request) {
        ResolutionResult result = new ResolutionResult(null);
        result.getCallIds().addAll(collectCallIds(request));
        return result;
    }
}
