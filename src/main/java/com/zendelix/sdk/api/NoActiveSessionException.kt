package com.zendelix.sdk.api

/** Thrown by requests that need a signed-in user when there is no active session. */
class NoActiveSessionException : IllegalStateException("No active session")
