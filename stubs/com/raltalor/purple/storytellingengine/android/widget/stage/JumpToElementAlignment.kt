// Stand-in for the storytelling engine: where an element ends up on screen after a jump.
package com.raltalor.purple.storytellingengine.android.widget.stage

enum class JumpToElementAlignment(val block: String, val inline: String) {
    TOP_LEFT("start", "start"), TOP_CENTER("start", "center"), TOP_RIGHT("start", "end"),
    CENTER_LEFT("center", "start"), CENTER_CENTER("center", "center"), CENTER_RIGHT("center", "end"),
    BOTTOM_LEFT("end", "start"), BOTTOM_CENTER("end", "center"), BOTTOM_RIGHT("end", "end");

    companion object {
        /** "top-left", "TOP_LEFT" or "topLeft" style names; top left when absent or unknown. */
        fun parse(value: String?): JumpToElementAlignment {
            val key = value?.replace(Regex("([a-z])([A-Z])"), "$1_$2")?.replace('-', '_')?.uppercase()
            return values().firstOrNull { it.name == key } ?: TOP_LEFT
        }
    }
}
