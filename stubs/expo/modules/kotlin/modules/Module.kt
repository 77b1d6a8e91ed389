// Stand-in for Expo's module runtime (expo-modules-core), which cannot be built or run here.
// It holds only what SpeakerSoundsModule calls: the base class and the app context the host sets.
package expo.modules.kotlin.modules

import android.content.Context

abstract class Module {
  /** Set by the host before it calls the module's functions. */
  var appContext = AppContext(null)

  abstract fun definition(): ModuleDefinition
}

/** What the host hands the module: the Android context, null when the host has none. */
class AppContext(val reactContext: Context?)
