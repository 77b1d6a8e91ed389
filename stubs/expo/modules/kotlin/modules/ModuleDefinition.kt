// Stand-in for Expo's module runtime (expo-modules-core), which cannot be built or run here.
// It records what a module's definition declares, so that a host can call its functions with a
// JavaScript call's arguments in order and run its teardown.
package expo.modules.kotlin.modules

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set

  /** Each AsyncFunction under its name; it takes the call's arguments in order. */
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  var onDestroy: (() -> Unit)? = null
    private set

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
    // Runs the body at once on the caller's thread, where Expo runs an AsyncFunction
    // asynchronously and resolves a JavaScript promise.
    functions[name] = { args ->
      checkCount(name, args, 2)
      body(args[0] as P0, args[1] as P1)
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, P5, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) {
    functions[name] = { args ->
      checkCount(name, args, 6)
      body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5)
    }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // A JavaScript call with the wrong number of arguments is refused before the function runs.
  private fun checkCount(name: String, args: List<Any?>, count: Int) {
    require(args.size == count) { "$name takes $count arguments, got ${args.size}." }
  }
}
