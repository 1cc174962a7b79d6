// Stand-in for Anko's doAsync (Anko is not served): runs the block on a background thread.
package org.jetbrains.anko

fun <T> T.doAsync(task: T.() -> Unit) {
    Thread { task() }.start()
}
