package com.raltalor.purple.android.presenter

/** The presenter a content is opened with; bookmarks keep its name. */
class ContentPresenter(val name: String)
