// Stand-in for Expo's module runtime, whose JS engine, bridge and module registry cannot run here.
// It holds only what ExpoGatePhoneModule calls (Module, appContext.reactContext, ModuleDefinition
// with Name and AsyncFunction) and lets a host call an AsyncFunction by name with JS-like
// arguments: the call returns the promise's value, or throws what would reject it.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  private val built by lazy { definition() }

  fun call(name: String, args: List<Any?>): Any? {
    val function = built.functions[name]
      ?: throw NoSuchMethodException("${built.name} has no function $name")
    require(args.size == function.arity) {
      "$name takes ${function.arity} arguments, got ${args.size}"
    }
    return function.body(args)
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  class Function(val arity: Int, val body: (List<Any?>) -> Any?)

  var name = ""
  val functions = HashMap<String, Function>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = Function(0) { body() }
  }

  // An argument of the wrong JS type, or null for a non-null parameter, fails the cast and rejects.
  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = Function(2) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> Any?
  ) {
    functions[name] = Function(3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
}
