package com.torvenex.driver.utils

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler for the reverse-geocode XML reply. It keeps the trimmed text of the first
 * LocalityName element; later placemarks are less precise and are ignored.
 */
class GoogleReverseGeocodeXmlHandler : DefaultHandler() {

    private var localityName: String? = null
    private var inLocality = false
    private val text = StringBuilder()

    /**
     * The locality of the reply, or "" when it had none.
     */
    fun getLocalityName(): String {
        return localityName ?: ""
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (localityName == null && isLocality(localName, qName)) {
            inLocality = true
            text.setLength(0)
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (inLocality) {
            text.append(ch, start, length)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (inLocality && isLocality(localName, qName)) {
            inLocality = false
            localityName = text.toString().trim()
        }
    }

    // A parser that is not namespace aware gives an empty localName, so the qualified name is used
    // then, without its prefix.
    private fun isLocality(localName: String?, qName: String?): Boolean {
        val name = if (!localName.isNullOrEmpty()) localName else qName?.substringAfter(':')
        return name == LOCALITY_ELEMENT
    }

    companion object {
        private const val LOCALITY_ELEMENT = "LocalityName"
    }
}
