// Stand-in for the storytelling engine's widget actions that a page's widgets send.
package com.raltalor.purple.storytellingengine.android.widget.action

interface WidgetAction {
    /** Actions the page's fragment hands on to its parent. */
    fun shouldNotifyParent(): Boolean = true
}

sealed class STAction : WidgetAction

class STJumpToPageAction(val pageId: String) : STAction()

class STActionUrlAction(val url: String) : STAction()

class STOpenActionUrlAction(
    val actionUrl: String,
    val isGlobalAction: Boolean = false,
    val isAllowOpenExternally: Boolean = false,
    val isImmersiveMode: Boolean = false,
) : STAction()

class STOpenWebUrlAction(
    val url: String,
    val target: Target,
    val mode: Mode = Mode.MODAL,
    val isShowTitleBar: Boolean = true,
    val isShowStatusBar: Boolean = true,
    val isShowNavigation: Boolean = true,
    val isShowAppLogo: Boolean = false,
) : STAction() {
    enum class Target { INTERNAL, EXTERNAL, NONE }
    enum class Mode { MODAL, EMBEDDED }
}

class STOpenFileAction(
    val url: String,
    val target: Target,
    val mode: Mode = Mode.MODAL,
    val isShowTitleBar: Boolean = true,
    val isShowStatusBar: Boolean = true,
    val isShowNavigation: Boolean = true,
    val isShowAppLogo: Boolean = false,
) : STAction() {
    enum class Target { INTERNAL, EXTERNAL, NONE }
    enum class Mode { MODAL, EMBEDDED }
}
