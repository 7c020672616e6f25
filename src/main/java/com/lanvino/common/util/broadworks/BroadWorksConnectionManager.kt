/*
 * Fetches one page of a BroadWorks XSI Enterprise directory over HTTP and turns it into contact
 * data objects. loadEnterprise builds the request from the server, user@domain, start index and
 * page size. It sends Basic credentials, parses the XML reply, and turns each directoryDetails
 * element into a map of its child fields. BroadWorksObjectConversion then maps those entries to
 * BWContactDataObject, using empty text for absent fields.
 */
package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import org.w3c.dom.Node
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

class BroadWorksException(message: String?) : Exception(message)

/** One page of an XSI Enterprise directory; each entry maps a directoryDetails field to its text. */
class Enterprise(
    val startIndex: Int,
    val numberOfRecords: Int,
    val totalAvailableRecords: Int,
    val entries: List<Map<String, String>>
)

object BroadWorksConnectionManager {
    /**
     * Fetches one page of the Enterprise directory of user@domain from the XSI server, with Basic
     * authentication. Any failure, or an answer other than 200, throws BroadWorksException.
     */
    @Throws(BroadWorksException::class)
    fun loadEnterprise(user: String?, domain: String?, password: String?, xsiServer: String?, start: Int, results: Int): Enterprise {
        try {
            val url = URL("$xsiServer/com.broadsoft.xsi-actions/v2.0/user/$user@$domain/directories/Enterprise?start=$start&results=$results")
            val connection = url.openConnection() as HttpURLConnection
            try {
                val credentials = Base64.getEncoder().encodeToString("$user@$domain:$password".toByteArray())
                connection.setRequestProperty("Authorization", "Basic $credentials")
                // Reading responseCode sends the request, and any status but 200 is refused before
                // the body is read.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw BroadWorksException("XSI answered ${connection.responseCode} for $url")
                }
                val document = connection.inputStream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
                // Reads the first element with that tag as an integer. A missing tag or
                // non-numeric text throws, and the catch below turns that into a
                // BroadWorksException.
                fun number(tag: String) = document.getElementsByTagName(tag).item(0).textContent.trim().toInt()
                val details = document.getElementsByTagName("directoryDetails")
                // Only element children count, so whitespace text between fields is dropped. A tag
                // repeated in one entry keeps its last value, because associate overwrites.
                val entries = (0 until details.length).map { i ->
                    val fields = details.item(i).childNodes
                    (0 until fields.length).map { fields.item(it) }
                        .filter { it.nodeType == Node.ELEMENT_NODE }
                        .associate { it.nodeName to it.textContent.trim() }
                }
                return Enterprise(number("startIndex"), number("numberOfRecords"), number("totalAvailableRecords"), entries)
            } finally {
                connection.disconnect()
            }
        } catch (e: BroadWorksException) {
            // Rethrown unchanged, so the catch below does not wrap its message a second time.
            throw e
        } catch (e: Exception) {
            throw BroadWorksException(e.toString())
        }
    }
}

object BroadWorksObjectConversion {
    /**
     * One object per entry, in page order. A missing displayName is first and last name joined by
     * a space and trimmed, so F and 001 give F 001.
     */
    fun toDataObjects(enterprise: Enterprise): List<BWContactDataObject> = enterprise.entries.map {
        BWContactDataObject(
            it["userId"].orEmpty(),
            it["firstName"].orEmpty(),
            it["lastName"].orEmpty(),
            it["displayName"] ?: "${it["firstName"].orEmpty()} ${it["lastName"].orEmpty()}".trim(),
            it["number"].orEmpty(),
            it["extension"].orEmpty(),
            it["emailAddress"].orEmpty()
        )
    }
}
