/*
 * Stand-in for Expo's module API (expo.modules.kotlin.modules), which is not served here: a
 * module, its definition and the builder calls that LorveroUpdatesModule makes. A function's
 * returned value resolves its promise (Unit as null) and a throw rejects it with its message.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Set by the host when it loads the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.sentEvents += name to body
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  private val foregroundHooks = mutableListOf<() -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events JS may listen to; the host keeps every event sent in AppContext.sentEvents. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) {
    addFunction(name) { _, promise -> settle(promise) { body() } }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  /** With a [Promise] as its one argument, the function settles that promise itself. */
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) {
    check(P0::class == Promise::class) { "Only a Promise may be the one argument." }
    addFunction(name) { _, promise ->
      try {
        body(promise as P0)
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION", e.message, e)
      }
    }
  }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    addFunction(name) { args, promise -> settle(promise) { body(args[0] as P0, args[1] as P1, args[2] as P2) } }
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foregroundHooks += body
  }

  fun addFunction(name: String, function: (List<Any?>, Promise) -> Unit) {
    functions[name] = function
  }

  fun call(name: String, args: List<Any?>, promise: Promise) = functions.getValue(name)(args, promise)

  fun activityEntersForeground() = foregroundHooks.forEach { it() }

  private fun settle(promise: Promise, body: () -> Any?) {
    val result = try {
      body()
    } catch (e: Exception) {
      return promise.reject("ERR_FUNCTION", e.message, e)
    }
    promise.resolve(if (result == Unit) null else result)
  }
}
