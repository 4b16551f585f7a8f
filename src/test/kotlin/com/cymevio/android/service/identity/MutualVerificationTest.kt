package com.cymevio.android.service.identity

import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.twopeer.Device
import com.cymevio.android.twopeer.FirstRun
import com.cymevio.android.twopeer.OwnKeys
import com.cymevio.android.twopeer.PeerCommand
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.describeContact
import com.cymevio.android.twopeer.parseFields
import com.cymevio.android.util.InstanceCode
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Two users who added each other's codes find each other through the signalling stand-in,
 * pin each other's identity keys, exchange relay and forwarding keys and complete the bilateral
 * handshake over a WebRTC data channel; a contact whose pinned key is not the one the peer shows
 * is not verified. Alice is this test's app, Bob the class's peer.
 */
class MutualVerificationTest : TwoUserTestBase() {

    @Test
    fun usersWhoAddedEachOtherVerifyEachOtherAndExchangeRelayKeys() {
        val users = introduce()

        val bobKeys = users.bob.run(OwnKeys::class)
        val aliceKeys = users.alice.run(OwnKeys::class)
        for ((row, keys) in listOf(users.bobAtAlice to bobKeys, users.aliceAtBob to aliceKeys)) {
            val (publicKey, relayKey, forwardingKey) = keys.split(" ")
            assertEquals("true", row["trusted"])
            assertEquals(publicKey, row["publicKey"])
            assertEquals(relayKey, row["relayKey"])
            assertEquals(forwardingKey, row["forwardingPublicKey"])
        }
    }

    @Test
    fun contactWhoseKeyDoesNotMatchThePinnedKeyIsNotVerified() {
        val alice = alice()
        bob.awaitReady()
        alice.run(FirstRun::class)
        val bobCode = bob.run(FirstRun::class)
        // A valid RSA key that is not Bob's identity key.
        val (_, stalePin, _) = alice.run(OwnKeys::class).split(" ")

        val bobId = alice.run(AddPinnedContact::class, bobCode, stalePin)

        // Discovery meets Bob under another key: the pin stands and the contact is not trusted.
        val row = parseFields(alice.run(AwaitProblem::class, bobId, Contact.PROBLEM_KEY_CHANGED))
        assertEquals("false", row["trusted"])
        assertEquals(stalePin, row["publicKey"])
        assertEquals("false", row["acked"])
    }
}

/** Saves a contact by code (args: code, key) whose identity key is already pinned to that key. */
class AddPinnedContact : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val hash = InstanceCode.generateHash(args[0])
        device.get<ContactRepositoryImpl>().addContact(Contact.create(hash, null, args[0], hash, args[1]))
        return hash
    }
}

/** Waits until the contact (args: id, problem) is marked with that problem; answers its row. */
class AwaitProblem : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String =
        describeContact(device.get<ContactRepositoryImpl>().observeContact(args[0]).first { it?.problems == args[1] }!!)
}
