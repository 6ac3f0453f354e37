/*
 * A SAX handler that collects fittings and composition data from an XML document. A fitting's
 * name, id and ship type come from start events, and hardware, booster and implant items pile up
 * in fitItemList. When the fitting element closes, they are turned into a fit and the working
 * state is reset. Composition name, note text and ship entries are gathered into public fields for
 * the caller to read after parsing.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ShipType
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import ixlavik.storage.StoredFit
import ixlavik.utils.addNotNull

internal class XmlHandler(private val eveData: EveData) : DefaultHandler() {
    /**
     * Counts every closed fitting, including ones that were skipped or could not be parsed.
     */
    var readFitsCount: Int = 0
        private set
    /**
     * Each parsed fit is paired with its fitId attribute, or null if the attribute is absent.
     */
    val fitsAndIds = mutableListOf<Pair<StoredFit, String?>>()
    val unparsed: MutableList<UnloadedFit> = mutableListOf()
    var compositionName: String? = null
    /**
     * Stays null until a note element starts. A later note replaces the text of an earlier one.
     */
    var compositionNote: StringBuilder? = null
    val compositionShips = mutableListOf<ParsedCompositionShip>()

    private var fitName: String? = null
    private var fitShipTypeName: String? = null
    private var fitId: String? = null
    /**
     * True only between the start and end of a note, so characters() appends nothing else.
     */
    private var readingCompositionNote = false

    private val fitItemList = mutableListOf<FitItem>()

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        when (qName) {
            "fitting" -> {
                fitName = attributes.getValue("name")
                fitId = attributes.getValue("fitId")
            }

            "composition" -> compositionName = attributes.getValue("name")
            "shipType" -> fitShipTypeName = attributes.getValue("value")
            "note" -> {
                compositionNote = StringBuilder()
                readingCompositionNote = true
            }

            "ship" -> {
                // Ships whose shipType is missing or unknown are dropped without being recorded.
                val shipType: ShipType = attributes.getValue("shipType")?.let(eveData::shipTypeOrNull) ?: return
                // Defaults to true when the attribute is missing or is not exactly "true" or
                // "false".
                val active = attributes.getValue("active")?.toBooleanStrictOrNull() ?: true
                val fitId = attributes.getValue("fitId")
                compositionShips += ParsedCompositionShip(shipType.itemId, active, fitId)
            }

            "hardware" -> addNotNull(fitItemList, asFitItem(attributes, FitItem.Kind.Hardware))
            "booster" -> addNotNull(fitItemList, asFitItem(attributes, FitItem.Kind.Booster))
            "implant" -> addNotNull(fitItemList, asFitItem(attributes, FitItem.Kind.Implant))
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (readingCompositionNote) {
            // The parser may deliver one text run in several chunks, so the chunks are appended
            // rather than assigned.
            compositionNote!!.append(ch, start, length)
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (qName == "fitting") {
            readFitsCount += 1
            try {
                // A fitting with no name or ship type adds nothing to either list, though it is
                // still counted above.
                val fitName = fitName ?: return
                val fitShipTypeName = fitShipTypeName ?: return

                // A null result from parseFit records the fitting in unparsed by name and ship
                // type.
                val fit = with(eveData) { parseFit(fitName, fitShipTypeName, fitItemList) }
                if (fit == null)
                    unparsed += UnloadedFit(fitName, fitShipTypeName)
                else fitsAndIds += fit to fitId
            } finally {
                // Cleared, also for a skipped fitting, so the next fitting starts with no name, ship, id or items.
                this.fitName = null
                this.fitShipTypeName = null
                this.fitId = null
                fitItemList.clear()
            }
        } else if (qName == "note") {
            // Closing the note stops capture, so any later text is ignored.
            readingCompositionNote = false
        }
    }
}
