/*
 * Declares GateLogMarkers, a Kotlin singleton object with no members or state.
 */
package com.cymevio.android.service.identity

object GateLogMarkers {
}
