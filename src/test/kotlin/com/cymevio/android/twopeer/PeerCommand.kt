package com.cymevio.android.twopeer

/**
 * One step a device runs on its own app when [PeerProcess.run] or [Device.run] names it: a class
 * with a no-argument constructor in the test sources. It may suspend to await a state and returns
 * its answer as text.
 */
fun interface PeerCommand {
    suspend fun run(device: Device, args: List<String>): String
}
