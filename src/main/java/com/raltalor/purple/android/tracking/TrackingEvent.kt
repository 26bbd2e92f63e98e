/*
 * The shape every tracking event shares: a key naming the event and mutable string parameters.
 */
package com.raltalor.purple.android.tracking

interface TrackingEvent {

    val eventKey: String
    val optionalParameters: MutableMap<String, String>

}
