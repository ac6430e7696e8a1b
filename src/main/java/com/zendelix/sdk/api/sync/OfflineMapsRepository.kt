package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/** The offline maps saved on this device. */
class OfflineMapsRepository(oa: OAX, syncLogger: Logger) :
    Repository.Local<OfflineMap>(oa, Type.OFFLINE, syncLogger, OfflineMap::class.java)
