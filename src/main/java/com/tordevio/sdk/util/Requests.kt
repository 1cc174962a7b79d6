package com.tordevio.sdk.util

import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.TimeUnit

/** GETs the URL and waits for the body; null when it can't be had. Not for the main thread. */
fun RequestQueue.fetch(url: String): String? = try {
    RequestFuture.newFuture<String>().also { add(StringRequest(url, it, it)) }.get(15, TimeUnit.SECONDS)
} catch (e: Exception) {
    Log.d("Requests", "Could not fetch $url", e)
    null
}
