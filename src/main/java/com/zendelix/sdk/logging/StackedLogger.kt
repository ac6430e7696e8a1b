package com.zendelix.sdk.logging

/** Hands every message to each of its loggers, in order. */
class StackedLogger(val loggers: List<Logger>) : Logger {
    override fun d(tag: String, message: String) = loggers.forEach { it.d(tag, message) }
    override fun e(tag: String, message: String) = loggers.forEach { it.e(tag, message) }
    override fun e(tag: String, message: String, throwable: Throwable?) = loggers.forEach { it.e(tag, message, throwable) }
}
