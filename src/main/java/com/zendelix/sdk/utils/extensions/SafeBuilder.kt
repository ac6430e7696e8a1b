package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ooi.Meta

/** A builder prefilled from this meta, or an empty one for null. */
fun Meta?.safeBuilder(): Meta.Builder = if (this == null) Meta.Builder() else Meta.Builder(this)

/** A builder prefilled from this timestamp, or an empty one for null. */
fun Meta.Timestamp?.safeBuilder(): Meta.Timestamp.Builder = if (this == null) Meta.Timestamp.Builder() else Meta.Timestamp.Builder(this)
