/*
 * Supplies the PAX implementations of terminal, printer, card detector and system services, and on
 * construction prepares the pinpad library and its keymap file. Each of the four getters builds a
 * new instance on every read, so repeated reads do not return the same object. Construction
 * initialises the library with the Android context, then copies the raw keymap resource into
 * private app storage when no copy exists yet.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import android.content.Context
import br.com.talrezo.ppcompandroid.PPCompDevice
import com.welvetix.pos.plugin.smartpos.R
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.terminal.Terminal
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class PaxTerminalManufacturer(
    private val platformService: PlatformService,
    private val logService: LogService,
    private val configurationService: ConfigurationService
) : TerminalManufacturer() {
    override val name = "PAX"
    override val terminal: Terminal get() = PaxTerminal(logService, configurationService)
    override val printer: Printer get() = PaxPrinter(platformService, logService)
    override val cardDetector: CardDetector get() = PaxCardDetector(platformService, logService)
    override val terminalSystem: TerminalSystem get() = PaxSystem(platformService, logService)

    init {
        installKeymapFile()
    }

    // Copies the raw keymap resource into the app files directory on first run
    private fun installKeymapFile() = platformService.runOnAndroid {
        // The terminal's pinpad library is bound to the application context here, before any
        // PaxTerminal reads it.
        PPCompDevice.init(it)
        // Because only existence is checked, a changed keymap resource is not written over a copy
        // that is already installed.
        val path = "${it.filesDir}/keymap.dat"
        val file = File(path)

        if (!file.exists()) {
            logService.log("SmartPOS", "installing keymap file")
            // If reading the resource fails, an empty string is still written, so the file then
            // exists and later runs skip installing it.
            writeToFile(it.readFromFile(), it)
        } else {
            logService.log("SmartPOS", "keymap already installed")
        }
    }

    private fun writeToFile(data: String, context: Context) {
        try {
            // openFileOutput writes into the same files directory checked above, and MODE_PRIVATE
            // replaces any existing content.
            val outputStreamWriter = OutputStreamWriter(context.openFileOutput("keymap.dat", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            logService.error("SmartPOS", "writeToFile error ${e.message}")
        }
    }

    /**
     * Rebuilds the resource text line by line with a newline after every line, so line endings
     * become newline characters and the result always ends with one; any IO error yields an empty
     * string.
     */
    private fun Context.readFromFile(): String {
        try {
            val inputStream = resources.openRawResource(R.raw.keymap)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)

            val stringBuilder = StringBuilder()
            var line: String? = bufferedReader.readLine()

            while (line != null) {
                stringBuilder.append(line).append("\n")
                line = bufferedReader.readLine()
            }

            inputStream.close()
            return stringBuilder.toString()
        } catch (e: FileNotFoundException) {
            logService.error("SmartPOS", "readFromFile error ${e.message}")
        } catch (e: IOException) {
            logService.error("SmartPOS", "readFromFile error ${e.message}")
        }
        return ""
    }
}
