// The start: runs the app on the stand-in phone, driven by a script, and prints what it does.
//   mvn -q test -Pstart -Dscript=FILE
package standin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    private val token = Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)")
    private val jsCall = Regex("^(\\w+)\\.(\\w+)\\((.*)\\)$")

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the script: -Dscript=FILE"))
        val phone = Phone()
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                run(phone, line)
            } catch (e: Exception) {
                println("! ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        phone.sleep(100)
        // The app closes: the modules' OnDestroy runs.
        phone.host.destroy()
        phone.pump()
    }

    private fun run(phone: Phone, line: String) {
        val words = token.findAll(line).map { it.groupValues.drop(1).first(String::isNotEmpty) }.toList()
        val rest = line.substringAfter(' ', "").trim()
        jsCall.matchEntire(line)?.let { phone.call(it.groupValues[1], it.groupValues[2], it.groupValues[3]); return }
        when (words[0]) {
            "am" -> {
                require(words.getOrNull(1) == "broadcast") { "only am broadcast" }
                // Extras are read strictly as flag, key, value triples, and only --el and --ei
                // values are converted, so --ez or --ef values stay strings, unlike the real am
                // tool, which parses them as boolean and float.
                val extras = words.drop(2).chunked(3).map { (flag, key, value) ->
                    key to when (flag) {
                        "--el" -> value.toLong()
                        "--ei" -> value.toInt()
                        else -> value
                    }
                }
                phone.broadcast(*extras.toTypedArray())
            }
            "grant" -> phone.grant(if ('.' in rest) rest else "android.permission.$rest")
            "contact" -> rest.split(',').map(String::trim).let { phone.contact(it[0], it[1], it.getOrElse(2) { "mobile" }) }
            "fix" -> phone.fix(words[1].toDouble(), words[2].toDouble(), words.getOrNull(3)?.toFloat())
            "pick" -> phone.pick(rest)
            "cancel" -> phone.cancel()
            "back" -> phone.back()
            "sleep" -> phone.sleep(words[1].toLong())
            else -> error("unknown line")
        }
    }
}
