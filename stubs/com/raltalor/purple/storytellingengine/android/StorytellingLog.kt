// Stand-in for the storytelling engine's log of a page's messages.
package com.raltalor.purple.storytellingengine.android

class StorytellingLog {
    val logMessages: MutableList<LogMessage?> = mutableListOf()

    fun add(message: String) {
        logMessages.add(LogMessage(message))
    }

    class LogMessage(val message: String?)
}
