/*
 * Stand-in for Expo's module host (expo.modules.kotlin), which is not served here. It holds what
 * LorveroUpdatesModule reads and the host's part: load a module, run one of its functions by name
 * with arguments as JS does, keep the events it sends, and fire the foreground hook.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null

  /** Every event a module sent, by name with its body, in order. */
  val sentEvents = mutableListOf<Pair<String, Map<String, Any?>>>()

  private val modules = HashMap<String, ModuleDefinition>()

  fun load(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
  }

  /** Runs [functionName] of [moduleName] as JS calls it; the promise settles as Expo settles it. */
  fun call(moduleName: String, functionName: String, vararg args: Any?): Promise =
    Promise().also { modules.getValue(moduleName).call(functionName, args.toList(), it) }

  fun activityEntersForeground(activity: Activity) {
    currentActivity = activity
    modules.values.forEach { it.activityEntersForeground() }
  }
}

/** The JS side's promise: settled once, by a value or by an error message. */
class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var errorMessage: String? = null
    private set

  fun resolve(value: Any?) = settle { this.value = value }

  fun reject(code: String, message: String?, cause: Throwable?) = settle { errorMessage = message ?: code }

  private fun settle(outcome: () -> Unit) {
    check(!isSettled) { "The promise was settled already." }
    outcome()
    isSettled = true
  }
}
