/*
 * Checks two things. A logger held by a LoggerHolder companion is named after its owner class, and
 * a file-level logger made with loggerForFunction carries the file's name. A message lambda runs
 * only when its level is enabled, and here the test expects debug to be off and info on.
 */
package app.logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

private val fileLogger = LoggerFactoryHelper.loggerForFunction {}

class LoggingTest {
    class Owner {
        companion object : LoggerHolder()
    }

    @Test
    fun loggersAreNamedAfterTheOwnerClassAndTheFile() {
        assertEquals(Owner::class.java.name, Owner.logger.name)
        assertEquals("app.logging.LoggingTest", fileLogger.name)
    }

    @Test
    fun messageIsBuiltOnlyWhenItsLevelIsOn() {
        var debugBuilt = false
        var infoBuilt = false
        Owner.logger.logDebug { debugBuilt = true; "debug" }
        Owner.logger.logInfo { infoBuilt = true; "info" }
        assertFalse(debugBuilt)
        assertTrue(infoBuilt)
    }
}
