package com.zendelix.sdk

import com.bumptech.glide.RequestManager

/** The Glide request manager the SDK's image loading goes through (see OAGlide). */
typealias GlideRequests = RequestManager
