package com.cymevio.android.twopeer

/**
 * Alice (the test's [Device]) and Bob (a [PeerProcess]) after both ran the first run and added
 * each other's codes, once each holds the other fully verified: [bobId] is Bob's contact id at
 * Alice, [aliceId] Alice's at Bob; [bobAtAlice] and [aliceAtBob] are those rows as
 * [describeContact] writes them.
 */
class TwoUsers private constructor(
    val alice: Device,
    val bob: PeerProcess,
    val bobId: String,
    val aliceId: String,
    val bobAtAlice: Map<String, String>,
    val aliceAtBob: Map<String, String>,
) {
    /**
     * Alice sends [text] to Bob and waits until Bob holds it and Bob's delivery confirmation has
     * made Alice's copy DELIVERED; answers both copies as `<direction> <status>`, Bob's first.
     */
    fun aliceSendsToBob(text: String): Pair<String, String> {
        alice.run(SendText::class, bobId, text)
        return bob.run(AwaitMessage::class, aliceId, text, "DELIVERED") to
            alice.run(AwaitMessage::class, bobId, text, "DELIVERED")
    }

    companion object {
        fun introduce(alice: Device, bob: PeerProcess): TwoUsers {
            bob.awaitReady()
            val aliceCode = alice.run(FirstRun::class)
            val bobCode = bob.run(FirstRun::class)
            val bobId = alice.run(AddContact::class, bobCode)
            val aliceId = bob.run(AddContact::class, aliceCode)
            val bobAtAlice = parseFields(alice.run(AwaitVerified::class, bobId))
            val aliceAtBob = parseFields(bob.run(AwaitVerified::class, aliceId))
            return TwoUsers(alice, bob, bobId, aliceId, bobAtAlice, aliceAtBob)
        }
    }
}
