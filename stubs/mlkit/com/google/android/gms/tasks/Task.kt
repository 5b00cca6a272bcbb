/*
 * Stand-in for Google Play services' Task API (com.google.android.gms.tasks), which Google's own
 * repository serves and Maven Central does not: only the members that Ocr.kt calls, plus the two
 * setters through which the OCR stand-in finishes a task. Listeners run on the main thread.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val waiting = ArrayList<() -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: OnSuccessListener<T>): Task<T> = on { if (error == null) l.onSuccess(result as T) }

    fun addOnFailureListener(l: OnFailureListener): Task<T> = on { error?.let { l.onFailure(it) } }

    fun setResult(value: T) = finish(value, null)

    fun setException(e: Exception) = finish(null, e)

    private fun on(call: () -> Unit): Task<T> {
        synchronized(this) { if (!done) { waiting += call; return this } }
        main.post(call)
        return this
    }

    private fun finish(value: T?, e: Exception?) {
        val calls = synchronized(this) { result = value; error = e; done = true; waiting.toList() }
        main.post { calls.forEach { it() } }
    }
}
