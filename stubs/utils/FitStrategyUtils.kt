// Stand-in for the storytelling engine's parser of a page's fit strategy.
package utils

import com.raltalor.purple.storytellingengine.android.StorytellingEngineConfig.FitStrategy

object FitStrategyUtils {
    /** "fitWidth", "fit-height", "FIT_PAGE"...; fit width when unknown. */
    fun parse(value: String?): FitStrategy {
        val key = value?.replace(Regex("([a-z])([A-Z])"), "$1_$2")?.replace('-', '_')?.uppercase()
        return FitStrategy.values().firstOrNull { it.name == key } ?: FitStrategy.FIT_WIDTH
    }
}
