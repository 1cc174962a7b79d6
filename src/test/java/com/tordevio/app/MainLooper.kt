package com.tordevio.app

import android.os.Looper.getMainLooper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.FutureTask

/**
 * Runs the block on a background thread while this thread, Robolectric's main thread, idles the
 * main looper, where Volley delivers its answers, until the block ends.
 */
fun <T> offMain(block: () -> T): T {
    val task = FutureTask(block)
    Thread(task).start()
    idleUntil { task.isDone }
    return task.get()
}

fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(getMainLooper()).idle()
        Thread.sleep(10)
    }
}
