/*
 * Run a block and catch any Exception: the two-argument ex returns the fallback's result,
 * one-argument ex ignores the failure, and tryOrRunElse runs the fallback.
 */
package cdo.gras.topof.laofersa.feepede

fun <A> ex(onOk: () -> A, onNotOk: () -> A): A {
    return try {
        onOk.invoke()
    } catch (ex: Exception) {
        onNotOk.invoke()
    }
}

fun ex(onOk: () -> Unit) {
    try {
        onOk.invoke()
    } catch (e: Exception) { }
}

fun tryOrRunElse(onOk: () -> Unit, onNotOk: () -> Unit) {
    try {
        onOk.invoke()
    } catch (e: Exception) {
        onNotOk.invoke()
    }
}
