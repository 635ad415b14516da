/*
 * Describes an exit call to a custom exit point by its definition and by whether that definition's
 * name is left out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

/** An exit call of a custom exit point, as its display name is formed: the definition's name leads unless excluded. */
public interface ClassDescriptor {

    boolean isExcluded();

    CustomExitPointDefinition getTarget();
}
