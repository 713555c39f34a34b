/*
 * Pairs a SyncEventType with an optional message and an optional untyped payload.
 */
package com.melvovex.trexa.common

class SyncUpdateEvent (var type: SyncEventType, var message: String = "") {

    var data: Any? = null

    /**
     * Leaves message empty and assigns data after the primary constructor runs.
     */
    constructor(type: SyncEventType, data: Any) : this(type) {
        this.data = data
    }
}
