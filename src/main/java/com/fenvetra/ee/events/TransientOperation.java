package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class TransientOperation extends TransientEventData {
    private ITransientOperationParameters[] nvpList;

    public ITransientOperationParameters[] getNvpList() {
        return nvpList;
    }

}
