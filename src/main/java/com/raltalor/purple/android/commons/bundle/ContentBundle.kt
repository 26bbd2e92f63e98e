package com.raltalor.purple.android.commons.bundle

import com.raltalor.purple.android.commons.bundle.bean.model.Beans

/**
 * The pages of a content package: its pages.xml and pages chunks, each read as beans, in name
 * order.
 */
class ContentBundle(val pages: List<Beans>)
