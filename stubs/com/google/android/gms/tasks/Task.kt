// Stand-in for Google Play services tasks: already finished, so each listener is called as it is added.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val error: Exception? = null) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: (T) -> Unit) = apply { if (error == null) l(result as T) }
    fun addOnFailureListener(l: (Exception) -> Unit) = apply { error?.let(l) }
    fun addOnCompleteListener(l: (Task<T>) -> Unit) = apply { l(this) }
}
