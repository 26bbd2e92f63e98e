package com.raltalor.purple.android.commons.bundle.bean.model

/**
 * The bean model that BeansXmlParser reads: beans with properties and constructor arguments, each
 * a value, a reference, a nested bean or an array of beans.
 */
class Beans {
    var entryBean: String? = null
    var beans: List<Bean> = emptyList()
}

class Bean {
    var id: String? = null
    var beanClass: String? = null
    var referencedBeanId: String? = null
    var properties: List<Property> = emptyList()
    var constructorArgs: List<ConstructorArg> = emptyList()
}

/**
 * ContentBundleUtils reads value before ref, so when both are set the value wins.
 */
class Property {
    var name: String = ""
    var type: String? = null
    var value: String? = null
    var ref: String? = null
    var bean: Bean? = null
    var array: List<Bean>? = null
}

class ConstructorArg {
    var type: String? = null
    var value: String? = null
    var ref: String? = null
    var bean: Bean? = null
    var array: List<Bean>? = null
}
