/*
 * A single callback that receives the ResponsePiggyBackObject sent along with a controller
 * response.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Told of the data the controller sends back along with the answer to another request.
 */
public interface PiggyBackListener {

    void onResponse(ResponsePiggyBackObject response);
}
