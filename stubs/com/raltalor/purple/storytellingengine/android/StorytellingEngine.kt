// Stand-in for the storytelling engine: what a page's engine hands its fragment.
package com.raltalor.purple.storytellingengine.android

import widgets.ContainerWidget

class StorytellingEngine(val log: StorytellingLog, val rootWidgetController: ContainerWidget.Controller?) {

    companion object {
        /** The engine's version, as the app info screen lists it. */
        const val VERSION = "stand-in"
    }
}
