// Stand-in for Play in-app update's install state listener (no Play Store here).
package com.google.android.play.core.install

class InstallState(private val status: Int) { fun installStatus() = status }

fun interface InstallStateUpdatedListener { fun onStateUpdate(s: InstallState) }
