// Stand-in for the storytelling engine: what a page's engine hands its fragment.
package com.raltalor.purple.storytellingengine.android

import widgets.ContainerWidget

class StorytellingEngine(val log: StorytellingLog, val rootWidgetController: ContainerWidget.Controller?)
