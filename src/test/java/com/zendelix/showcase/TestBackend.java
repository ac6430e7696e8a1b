package com.zendelix.showcase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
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

    /** Adds a pro member [username] (password: username + "-pass") to the stand-in's store, for a test that needs one, with a contact e-mail as every account has. */
    public static void addProUser(String username) throws IOException {
        ObjectNode user = new ObjectMapper().createObjectNode().put("id", "u-" + username).put("username", username)
                .put("password", username + "-pass").put("title", username);
        user.putObject("contact").put("email", username + "@" + username + ".example");
        user.putObject("membership").put("proUser", true).put("title", "Pro");
        start().addUser(user);
    }
}
