/*
 * Returns SLF4J markers by name through MarkerFactory.
 */
package app.logging

import org.slf4j.Marker
import org.slf4j.MarkerFactory

object MarkerProvider {

    fun getMarker(name: String): Marker {
        return MarkerFactory.getMarker(name)
    }
}
