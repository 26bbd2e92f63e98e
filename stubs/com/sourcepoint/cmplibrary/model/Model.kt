// Stand-in for the Sourcepoint consent SDK's model classes (see SpConsentLib.kt).
package com.sourcepoint.cmplibrary.model

enum class MessageLanguage(val value: String) {
    ENGLISH("EN"),
    GERMAN("DE"),
    FRENCH("FR"),
    SPANISH("ES")
}

enum class PMTab {
    DEFAULT
}

/** The user's choice on the consent message. */
data class ConsentAction(val acceptAll: Boolean)
