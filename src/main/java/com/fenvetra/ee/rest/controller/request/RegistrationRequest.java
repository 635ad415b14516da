package com.fenvetra.ee.rest.controller.request;

public class RegistrationRequest {
    private Object payload;

    public Object getPayload() {
        return payload;
    }

}
