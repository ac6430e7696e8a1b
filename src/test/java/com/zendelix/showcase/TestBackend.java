package com.zendelix.showcase;

import com.zendelix.sdk.Configuration;

import java.io.IOException;

import backend.BackendStub;

/** Starts the backend stand-in once and points the SDK's base URL setting at it. */
public final class TestBackend {

    private static BackendStub backend;

    private TestBackend() {
    }

    public static synchronized BackendStub start() throws IOException {
        if (backend == null) backend = BackendStub.start(0);
        System.setProperty(Configuration.API_URL, "http://127.0.0.1:" + backend.port() + "/");
        return backend;
    }
}
