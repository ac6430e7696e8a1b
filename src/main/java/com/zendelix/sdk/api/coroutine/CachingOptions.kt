package com.zendelix.sdk.api.coroutine

/**
 * How a request uses the response cache. UPDATE asks the backend and falls back to a cached answer
 * no older than maxStale seconds when the backend cannot be reached; UPDATE_BACKGROUND answers from
 * such a cached entry at once and refreshes it in the background. The tag, when set, is the cache key.
 */
class CachingOptions private constructor(val policy: Policy, val maxStale: Int, val tag: String?) {

    enum class Policy { UPDATE, UPDATE_BACKGROUND }

    fun newBuilder(): Builder = Builder(policy, maxStale, tag)

    class Builder internal constructor(private var policy: Policy, private var maxStale: Int, private var tag: String?) {
        fun policy(policy: Policy) = apply { this.policy = policy }
        fun maxStale(seconds: Int) = apply { this.maxStale = seconds }
        fun tag(tag: String?) = apply { this.tag = tag }
        fun build() = CachingOptions(policy, maxStale, tag)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder(Policy.UPDATE, 0, null)
    }
}
