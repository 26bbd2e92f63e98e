/*
 * Gives each tracking event a fixed key and a mutable map of optional string parameters, filled
 * through addParameter before the event is sent on. Equality, hashing and toString all use the key
 * and the map together, so two events are equal only when their concrete class, key and every
 * parameter entry all match.
 */
package com.raltalor.purple.android.tracking

abstract class BaseTrackingEvent(override val eventKey: String) : TrackingEvent {
    override val optionalParameters: MutableMap<String, String> = mutableMapOf()

    /**
     * Writing an existing key replaces its earlier value.
     */
    fun addParameter(key: String, value: String) {
        optionalParameters[key] = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BaseTrackingEvent

        if (eventKey != other.eventKey) return false
        if (optionalParameters != other.optionalParameters) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventKey.hashCode()
        result = 31 * result + optionalParameters.hashCode()
        return result
    }

    override fun toString(): String {
        return "${javaClass.simpleName}{" +
                "eventKey='$eventKey'" +
                ", optionalParameters=$optionalParameters" +
                "}"
    }
}
