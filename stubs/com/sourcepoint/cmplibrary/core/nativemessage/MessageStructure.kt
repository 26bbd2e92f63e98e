// Stand-in for the Sourcepoint consent SDK's native message (see SpConsentLib.kt); the stand-in
// shows no native messages.
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure
