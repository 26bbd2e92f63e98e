/*
 * Builds a Beans model from a beans XML stream by recursive descent over one XmlPullParser. parse
 * moves the parser to the root beans element, and readBeans collects its bean children. readBean
 * reads each bean's attributes and its property and constructor-arg children, whose nested bean or
 * array children call back into readBean. All readers are extensions on that parser and share only
 * its position, so tags are consumed in document order.
 */
package com.raltalor.purple.android.commons.bundle.bean

import android.util.Xml
import app.logging.LoggerHolder
import com.raltalor.purple.android.commons.bundle.bean.model.Bean
import com.raltalor.purple.android.commons.bundle.bean.model.Beans
import com.raltalor.purple.android.commons.bundle.bean.model.ConstructorArg
import com.raltalor.purple.android.commons.bundle.bean.model.Property
import com.raltalor.purple.android.content.attribute
import com.raltalor.purple.android.content.forEachChildTag
import com.raltalor.purple.android.content.parseDocument
import com.raltalor.purple.android.content.readElement
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * [BeansXmlParser] is a [XmlPullParser] based parser to create an internal bean model.
 */
class BeansXmlParser {

    @Throws(XmlPullParserException::class)
    fun parse(inputStream: InputStream): Beans {
        val parser = Xml.newPullParser()
        return parser.parseDocument(inputStream) {
            // nextTag skips leading whitespace to the first tag so readElement starts on the root;
            // anything else there makes nextTag throw XmlPullParserException.
            nextTag()
            readElement("beans") { readBeans() }
        }
    }

    private fun XmlPullParser.readBeans() = Beans().apply {
        entryBean = attribute("entryBean")
        beans = mutableListOf<Bean>().apply {
            forEachChildTag {
                // Only bean children are collected; other tag names match no branch, so a beans
                // element without bean children yields an empty list.
                when (it) {
                    "bean" -> add(readBean())
                }
            }
        }
    }

    private fun XmlPullParser.readBean(): Bean = Bean().apply {
        id = attribute("id")
        beanClass = attribute("class")
        referencedBeanId = attribute("refid")
        val propertyList = mutableListOf<Property>()
        val constructorArgList = mutableListOf<ConstructorArg>()
        // Properties and constructor arguments are read in a single pass over the child tags.
        forEachChildTag {
            when (it) {
                "property" -> propertyList.add(readProperty())
                "constructor-arg" -> constructorArgList.add(readConstructorArgs())
            }
        }
        // Assigned after the loop, so a bean without children gets empty lists, not null, and both
        // lists keep document order.
        properties = propertyList
        constructorArgs = constructorArgList
    }

    private fun XmlPullParser.readProperty() = Property().apply {
        // Required value.
        name = requireNotNull(attribute("name"))
        type = attribute("type")
        // Optional values.
        value = attribute("value")
        ref = attribute("ref")
        // Optional nested bean or array.
        forEachChildTag {
            // Each bean or array child overwrites the previous one, so the last wins; a property
            // can still hold both a bean and an array.
            when (it) {
                "bean" -> bean = readBean()
                "array" -> array = readBeansArray()
            }
        }
    }

    private fun XmlPullParser.readConstructorArgs() = ConstructorArg().apply {
        // Optional values.
        type = attribute("type")
        value = attribute("value")
        ref = attribute("ref")
        // Optional nested bean or array.
        forEachChildTag {
            when (it) {
                "bean" -> bean = readBean()
                "array" -> array = readBeansArray()
            }
        }
    }

    private fun XmlPullParser.readBeansArray() = mutableListOf<Bean>().apply {
        forEachChildTag {
            when (it) {
                "bean" -> add(readBean())
            }
        }
    }

    companion object : LoggerHolder()
}
