/*
 * Checks reading fits from XML and from a pyfa SQLite save file, and writing fits as XML and EFT
 * text. Each test starts from a fresh context on a temporary directory. Imported results are
 * passed to addImportedFits, and the tests then read the engine fit's racks, drones, cargo,
 * implants, boosters and remote effects. An import result counts every fit it found and lists by
 * name and ship name those whose ship is unknown. EveData is loaded lazily, once for the class.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.initializeTestContext
import ixlavik.storage.StoredFit
import ixlavik.ui.loadFitsFile
import java.io.File
import java.sql.DriverManager
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class FitImportExportTest {
    /**
     * Holds the files each test writes; the context's fits file and tournaments directory are
     * created here too.
     */
    private val dir = Files.createTempDirectory("ixlavik-formats").toFile()

    @BeforeTest
    fun setUp() {
        initializeTestContext(dir, eveData)
    }

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    @Test
    fun xmlFileImportsIntoFitsAndReportsFitsWithUnknownShips() = runBlocking {
        val file = File(dir, "fits.xml")
        // The first fitting mixes slot spellings, puts a module in a slot of the wrong rack, names
        // an unknown module, and adds drones, cargo, an implant and a booster. The second names a
        // ship missing from the data, and the third has no ship at all.
        file.writeText(
            """
            <?xml version="1.0" ?>
            <fittings>
              <fitting name="Missile Caracal">
                <description value=""/>
                <shipType value="Caracal"/>
                <hardware slot="low slot 0" type="Ballistic Control System II"/>
                <hardware slot="LoSlot2" type="Damage Control II"/>
                <hardware slot="med slot 0" type="5MN Microwarpdrive II"/>
                <hardware slot="med slot 2" type="Warp Scrambler I"/>
                <hardware slot="hi slot 0" type="Medium Shield Extender II"/>
                <hardware slot="hi slot 1" type="Rapid Light Missile Launcher I" charge="Scourge Light Missile"/>
                <hardware slot="hi slot 2" type="No Such Launcher"/>
                <hardware slot="rig slot 0" type="Medium Core Defense Field Extender I"/>
                <hardware qty="5" slot="drone bay" type="Hobgoblin II"/>
                <hardware qty="1000" slot="cargo" type="Scourge Light Missile"/>
                <implant type="Zainou 'Gnome' Shield Management SM-703"/>
                <booster type="Standard Blue Pill Booster"/>
              </fitting>
              <fitting name="Old hull">
                <shipType value="Marshal"/>
                <hardware slot="low slot 0" type="Damage Control II"/>
              </fitting>
              <fitting name="No ship"/>
            </fittings>
            """.trimIndent()
        )

        val result = loadFitsFile(file)
        // All three fittings count, including the one without a ship, even though it is not listed
        // as unsuccessful.
        assertEquals(3, result.totalFitsCount)
        // Only the fitting with an unknown ship is reported, with its ship name as written.
        assertEquals(listOf("Old hull" to "Marshal"), result.unsuccessful.map { it.name to it.shipTypeName })

        val fits = IxlavikContext.fits
        fits.addImportedFits(result, result.fits)
        // single proves that neither the unknown-ship fitting nor the shipless one was added.
        val handle = fits.handles.single()
        assertEquals("Missile Caracal", handle.name)
        val fit = fits.engineFitOf(handle)
        val modules = fit.modules
        assertEquals("Ballistic Control System II", modules.inSlot(ModuleSlotType.LOW, 0)?.name)
        // LoSlot2 is read as low slot 2, the same as the spelled-out form.
        assertEquals("Damage Control II", modules.inSlot(ModuleSlotType.LOW, 2)?.name)
        // The XML gives no state, so the microwarpdrive takes the default for an activable module,
        // active.
        assertEquals(Module.State.ACTIVE, modules.inSlot(ModuleSlotType.MEDIUM, 0)?.state)
        // Flagged for a high slot, so it goes into the first free medium slot
        assertEquals("Medium Shield Extender II", modules.inSlot(ModuleSlotType.MEDIUM, 1)?.name)
        // The scrambler keeps its own medium slot 2, which is why the misplaced shield extender
        // took slot 1.
        assertEquals("Warp Scrambler I", modules.inSlot(ModuleSlotType.MEDIUM, 2)?.name)
        // High slot 0 stays empty once its module has moved to the medium rack.
        assertNull(modules.inSlot(ModuleSlotType.HIGH, 0))
        assertEquals("Scourge Light Missile", modules.inSlot(ModuleSlotType.HIGH, 1)?.loadedCharge?.name)
        // The unknown launcher is dropped, leaving its slot empty.
        assertNull(modules.inSlot(ModuleSlotType.HIGH, 2))
        // The rig comes out online, the default for a module type that is not activable.
        assertEquals(Module.State.ONLINE, modules.inSlot(ModuleSlotType.RIG, 0)?.state)
        // The drone bay quantity becomes the size of one drone group.
        assertEquals(listOf("Hobgoblin II" to 5), fit.drones.all.map { it.type.name to it.size })
        assertEquals(listOf("Scourge Light Missile" to 1000), fit.cargohold.all.map { it.type.name to it.amount })
        assertEquals(listOf("Zainou 'Gnome' Shield Management SM-703"), fit.implants.all.map { it.type.name })
        assertEquals(listOf("Standard Blue Pill Booster"), fit.boosters.all.map { it.type.name })

        // The fit exported to XML reads back as the same fit
        val storedFit = fits.storedFitOf(handle)
        // Round trip: the stored fit is written to XML and read back with the XML loader.
        val reimported = loadFitsFromXml(eveData, eveData.fitsToXml(listOf(storedFit)).reader()).fits.single()
        // Ids differ and trailing empty slots may not survive the XML, so both sides drop trailing
        // nulls and racks left empty before they are compared.
        fun StoredFit.withoutEmptySlots() = copy(id = 0, modules = this.modules.mapValues { it.value.dropLastWhile { m -> m == null } }.filterValues { it.isNotEmpty() })
        assertEquals(storedFit.withoutEmptySlots(), reimported.withoutEmptySlots())
    }

    @Test
    fun xmlFittingWithoutANameLeavesNoItemsToTheNextFitting() {
        // A fitting without a name comes first; its module and drones must not carry over into the
        // named fitting after it.
        val xml = """
            <fittings>
              <fitting><shipType value="Rifter"/><hardware slot="low slot 0" type="Damage Control II"/><hardware qty="2" slot="drone bay" type="Hobgoblin I"/></fitting>
              <fitting name="Tristan"><shipType value="Tristan"/></fitting>
            </fittings>
        """.trimIndent()
        val tristan = loadFitsFromXml(eveData, xml.reader()).fits.single()
        assertEquals("Tristan", tristan.name)
        // Both the modules and the drones of the Tristan fit come out empty.
        assertEquals(emptyList(), tristan.modules.values.flatten().filterNotNull() + tristan.drones)
    }

    @Test
    fun fitIsWrittenAsEftWithTheChosenParts() = runBlocking {
        val fits = IxlavikContext.fits
        val handle = fits.add("Kiter", eveData.shipType("Caracal"))
        val fit = fits.engineFitOf(handle)
        val attributes = eveData.attributes
        // The mutated web must come out as Stasis Webifier II with a [1] marker, and a footnote
        // naming its mutaplasmid and values.
        val mutatedWeb = eveData.moduleType("Stasis Webifier II").mutated(
            eveData, eveData.mutaplasmid(47700), "Decayed Stasis Webifier II",
            mapOf(attributes["speedFactor"] to -62.5, attributes["maxRange"] to 10500.0, attributes["cpu"] to 22.75),
        )
        fits.fittingEngine.modify {
            fitModule(fit, eveData.moduleType("Ballistic Control System II"), 0)
            // Fitted in low slot 2 and set offline, so the export shows an empty low slot before
            // it and the /OFFLINE suffix.
            setModuleState(fitModule(fit, eveData.moduleType("Damage Control II"), 2), Module.State.OFFLINE)
            // fitModule picks the rack from the module type and the index counts within that rack,
            // so this index 0 is the first medium slot.
            fitModule(fit, eveData.moduleType("5MN Microwarpdrive II"), 0)
            fitModule(fit, mutatedWeb, 1)
            setCharge(fitModule(fit, eveData.moduleType("Rapid Light Missile Launcher I"), 0), eveData.chargeType("Scourge Light Missile"))
            fitModule(fit, eveData.moduleType("Rapid Light Missile Launcher I"), 1)
            fitModule(fit, eveData.moduleType("Medium Core Defense Field Extender I"), 0)
            // A group of three drones is written as Hobgoblin II x3.
            addDroneGroup(fit, eveData.droneTypes.first { it.name == "Hobgoblin II" }, 3)
            fitImplant(fit, eveData.implantTypes.first { it.name == "Zainou 'Gnome' Shield Management SM-703" })
            fitBooster(fit, eveData.boosterTypes.first { it.name == "Standard Blue Pill Booster" })
            addCargoItem(fit, eveData.chargeType("Scourge Light Missile"), 500)
        }
        val storedFit = fits.storedFitOf(handle)

        // Each rack is filled out with empty-slot lines, for example two launchers then three
        // empty high slots. Sections are separated by blank lines. The footnote lists mutated
        // attributes in alphabetical order rather than the order given, with 10500.0 printed as
        // 10500.
        assertEquals(
            """
            [Caracal, Kiter]

            Ballistic Control System II
            [Empty Low slot]
            Damage Control II /OFFLINE

            5MN Microwarpdrive II
            Stasis Webifier II [1]
            [Empty Med slot]
            [Empty Med slot]

            Rapid Light Missile Launcher I, Scourge Light Missile
            Rapid Light Missile Launcher I
            [Empty High slot]
            [Empty High slot]
            [Empty High slot]

            Medium Core Defense Field Extender I
            [Empty Rig slot]
            [Empty Rig slot]


            Hobgoblin II x3


            Zainou 'Gnome' Shield Management SM-703

            Standard Blue Pill Booster


            Scourge Light Missile x500


            [1] Stasis Webifier II
              Decayed Stasis Webifier Mutaplasmid
              cpu 22.75, maxRange 10500, speedFactor -62.5
            """.trimIndent(),
            eveData.toEft(storedFit, EftExportOptions.IncludeAll)
        )

        // Leaves out loaded charges, boosters, cargo and mutation details but keeps implants. The
        // launcher therefore loses its charge, the web loses its [1] marker, and the text ends
        // after the implant.
        val withoutExtras = EftExportOptions(loadedCharges = false, implants = true, boosters = false, cargo = false, mutatedAttributes = false)
        assertEquals(
            """
            [Caracal, Kiter]

            Ballistic Control System II
            [Empty Low slot]
            Damage Control II /OFFLINE

            5MN Microwarpdrive II
            Stasis Webifier II
            [Empty Med slot]
            [Empty Med slot]

            Rapid Light Missile Launcher I
            Rapid Light Missile Launcher I
            [Empty High slot]
            [Empty High slot]
            [Empty High slot]

            Medium Core Defense Field Extender I
            [Empty Rig slot]
            [Empty Rig slot]


            Hobgoblin II x3


            Zainou 'Gnome' Shield Management SM-703
            """.trimIndent(),
            eveData.toEft(storedFit, withoutExtras)
        )
    }

    @Test
    fun pyfaFitsImportWithRacksMutationsAndRemoteFits() = runBlocking {
        val db = File(dir, "saveddata.db")
        // Builds a SQLite database in pyfa's layout. It holds four fits, their modules with one
        // mutation, a drone row, and links between fits in both projectedFits and commandFits.
        DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { connection ->
            connection.createStatement().use { sql ->
                listOf(
                    "CREATE TABLE fits (ID INTEGER, shipID INTEGER, name TEXT, modeID INTEGER)",
                    "CREATE TABLE modules (ID INTEGER, fitID INTEGER, itemID INTEGER, baseItemID INTEGER, mutaplasmidID INTEGER, " +
                        "dummySlot INTEGER, chargeID INTEGER, state INTEGER, projected INTEGER, position INTEGER)",
                    "CREATE TABLE mutators (moduleID INTEGER, attrID INTEGER, value REAL)",
                    "CREATE TABLE drones (fitID INTEGER, itemID INTEGER, amount INTEGER, amountActive INTEGER, projected INTEGER)",
                    "CREATE TABLE cargo (fitID INTEGER, itemID INTEGER, amount INTEGER)",
                    "CREATE TABLE boosters (fitID INTEGER, itemID INTEGER, active INTEGER)",
                    "CREATE TABLE implants (ID INTEGER, itemID INTEGER, active INTEGER)",
                    "CREATE TABLE fitImplants (fitID INTEGER, implantID INTEGER)",
                    "CREATE TABLE commandFits (boosterID INTEGER, boostedID INTEGER, active INTEGER)",
                    "CREATE TABLE projectedFits (sourceID INTEGER, victimID INTEGER, amount INTEGER, active INTEGER)",
                    // Caracal; Rifter with a web; Caracal with shield extenders; a ship pyfa knows but Ixlavik doesn't
                    "INSERT INTO fits VALUES (1, 621, 'Main', NULL), (2, 587, 'Webber', NULL), (3, 621, 'Booster', NULL), (4, 99999, 'Gone', NULL)",
                    "INSERT INTO modules VALUES " +
                        "(1, 1, 2048, NULL, NULL, NULL, NULL, 0, 0, 0), " +       // Damage Control II
                        "(2, 1, NULL, NULL, NULL, 1, NULL, NULL, 0, 1), " +       // empty low slot
                        "(3, 1, 1877, NULL, NULL, NULL, 209, 1, 0, 2), " +        // Rapid Light Missile Launcher I with Scourge
                        "(4, 1, 22291, NULL, NULL, NULL, NULL, -1, 0, 3), " +     // offline Ballistic Control System II
                        "(5, 1, 47777, 527, 47700, NULL, NULL, 1, 0, 4), " +      // Decayed Stasis Webifier II
                        "(6, 1, 16439, NULL, NULL, NULL, NULL, 1, 1, 5), " +      // projected Small Remote Shield Booster I
                        "(7, 2, 527, NULL, NULL, NULL, NULL, 1, 0, 0), " +
                        "(8, 3, 3841, NULL, NULL, NULL, NULL, 0, 0, 0)",
                    "INSERT INTO mutators VALUES (5, 20, -62.5), (5, 54, 10500), (5, 50, 22.75)",
                    "INSERT INTO drones VALUES (1, 2456, 5, 3, 0)",
                    "INSERT INTO projectedFits VALUES (2, 1, 2, 1), (3, 1, 1, 0)",
                    "INSERT INTO commandFits VALUES (3, 1, 1)",
                ).forEach(sql::executeUpdate)
            }
        }

        val result = loadFitsFromPyfa(eveData, db)
        // All four pyfa fits count, including the one whose ship id is unknown.
        assertEquals(4, result.totalFitsCount)
        // A ship id with no name in the data is reported as # followed by the id.
        assertEquals(listOf("Gone" to "#99999"), result.unsuccessful.map { it.name to it.shipTypeName })

        val fits = IxlavikContext.fits
        fits.addImportedFits(result, result.fits)
        // Several pyfa fits are added, so the Main fit is picked by name.
        val fit = fits.engineFitOf(fits.handles.single { it.name == "Main" })
        val modules = fit.modules
        // Positions run across racks: the low rack takes positions 0, 1 and 3 in order, so the
        // module at position 3 lands in low slot 2. The empty dummy row at position 1 keeps low
        // slot 1 open, and module 1 with state 0 is expected online.
        assertEquals(Module.State.ONLINE, modules.inSlot(ModuleSlotType.LOW, 0)?.state)
        assertNull(modules.inSlot(ModuleSlotType.LOW, 1))
        // Module 4 has state -1 and is expected offline.
        assertEquals(Module.State.OFFLINE, modules.inSlot(ModuleSlotType.LOW, 2)?.state)
        // The launcher at position 2 becomes high slot 0, with its charge loaded.
        assertEquals("Scourge Light Missile", modules.inSlot(ModuleSlotType.HIGH, 0)?.loadedCharge?.name)
        val web = modules.inSlot(ModuleSlotType.MEDIUM, 0)
        assertEquals("Decayed Stasis Webifier II", web?.name)
        // Mutated attribute values keep their pyfa attribute ids.
        assertEquals(mapOf(20 to -62.5, 54 to 10500.0, 50 to 22.75), web?.type?.mutation?.attributeValues?.mapKeys { it.key.id })
        // The module marked as projected shows up among the fit's remote-effect modules.
        assertEquals(listOf("Small Remote Shield Booster I"), fit.remoteEffects.modules.map { it.name })
        // The drone row has five drones with three active, and the whole group of five comes back
        // active.
        assertEquals(listOf(true to 5), fit.drones.all.map { it.isActive to it.size })
        val remoteEffects = fit.remoteEffects
        // The Webber row has amount 2, so the Webber appears twice among the hostile effects.
        assertEquals(listOf("Webber", "Webber"), remoteEffects.hostile.map { fits.handleOf(it.source).name })
        // The Booster row has active 0, so its friendly effect comes back disabled.
        assertEquals(listOf("Booster" to false), remoteEffects.friendly.map { fits.handleOf(it.source).name to it.enabledState.enabled })
        // The commandFits row makes the Booster fit a command source for Main.
        assertEquals(listOf("Booster"), remoteEffects.command.map { fits.handleOf(it.source).name })
    }

    companion object {
        private val eveData by lazy { EveData.load() }
    }
}
