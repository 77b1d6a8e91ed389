/*
 * Drives the module as a host would under Robolectric. A Phone with a sink speaker is set up
 * before the module gets its context. Each non-blank line of the calls file then names a function
 * and its arguments, and the host prints the result and the players still playing. The run ends
 * with the module's OnDestroy.
 */
package expo.modules.speakersounds

import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Does the host's part, as Expo does in the app: creates the module, hands it the app's context,
 * calls its functions from a calls file and tears it down. Run with
 * `mvn -q test -Dtest=HostExample -Dcalls=FILE`; surefire's default pattern leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val phone = Phone(context)
    phone.setSpeaker(sink = true)
    val module = SpeakerSoundsModule()
    module.appContext = AppContext(context)
    val definition = module.definition()
    fun printPlaying() = phone.playing().forEach { println("  playing ${phone.describe(it)}") }

    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val words = line.trim().split(Regex(" +"))
      // As JavaScript passes them: booleans, numbers, and strings for the rest.
      val args = words.drop(1).map { it.toBooleanStrictOrNull() ?: it.toDoubleOrNull() ?: it }
      // Registers each argument that names an existing file before the call, so that path plays
      // and a missing one fails as on a phone.
      phone.addSoundFiles(args)
      val result = try {
        val function = definition.functions[words[0]]
          ?: throw IllegalArgumentException("${definition.name} has no function ${words[0]}.")
        // A Unit result prints as ok; any exception, including an unknown name or a wrong argument
        // count, prints as its message and the next line still runs.
        function(args).takeUnless { it == Unit } ?: "ok"
      } catch (e: Exception) {
        "error: ${e.message}"
      }
      println("$line -> $result")
      printPlaying()
    }
    definition.onDestroy?.invoke()
    println("OnDestroy -> ${phone.playing().size} playing")
    printPlaying()
  }
}
