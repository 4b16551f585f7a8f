/*
 * Checks the contact-code helpers and the input side of AddContactUseCase without any repository.
 * Generated codes validate, hashes repeat and are upper case, display formatting and sanitising
 * undo each other, and each rejected input to execute yields its own error message. Every
 * dependency of the use case throws when touched, so these errors must be returned before any
 * lookup or log.
 */
package com.cymevio.android.domain

import com.cymevio.android.domain.log.Logger
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.usecase.AddContactResult
import com.cymevio.android.domain.usecase.AddContactUseCase
import com.cymevio.android.util.InstanceCode
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add-contact input rules: the contact code, its hash, and what the add-contact form accepts. */
@RunWith(RobolectricTestRunner::class)
class ContactCodeRulesTest {

    /** Stands in for a dependency that the rules under test must not reach. */
    private inline fun <reified T> unreachable(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw AssertionError("${method.name} reached")
        } as T

    /**
     * A java.lang.reflect.Proxy routes every interface call to the handler, toString, equals and
     * hashCode included. Any use of these three dependencies therefore fails the test with the
     * method's name.
     */
    private val useCase = AddContactUseCase(unreachable<ContactRepository>(), unreachable<PeerDiscoveryRepository>(), unreachable<Logger>())

    @Test
    fun codeValidationHashingAndFormatting() {
        // Fifty draws: each generated code must pass isValid and none may contain the digit 8,
        // although isValid itself accepts an 8.
        repeat(50) {
            val code = InstanceCode.generate()
            assertTrue(code, InstanceCode.isValid(code))
            assertFalse(code, code.contains('8'))
        }
        assertTrue(InstanceCode.isValid("ABC234798"))
        // Refused in turn: a letter I, lower case, and eight characters instead of nine.
        assertFalse(InstanceCode.isValid("ABC23479I"))
        assertFalse(InstanceCode.isValid("abc234798"))
        assertFalse(InstanceCode.isValid("ABC23479"))

        val hash = InstanceCode.generateHash("ABC234798")
        assertTrue(InstanceCode.isValidHash(hash))
        // Hashing is repeatable, and case matters in the input: the lower-case code hashes
        // differently.
        assertEquals(hash, InstanceCode.generateHash("ABC234798"))
        assertFalse(hash == InstanceCode.generateHash("abc234798"))
        // isValidHash refuses the lower-cased hash, so a valid hash is upper case.
        assertFalse(InstanceCode.isValidHash(hash.lowercase()))

        assertEquals("ABC-234-798", InstanceCode.formatForDisplay("ABC234798"))
        // removeFormatting upper-cases the input and drops the dash and the space. sanitize leaves
        // out the dashes and the trailing x.
        assertEquals("ABC234798", InstanceCode.removeFormatting("abc-234 798"))
        assertEquals("ABC234798", InstanceCode.sanitize("a-b-c-2-3-4-7-9-8-x"))
    }

    @Test
    fun addContactInputIsSanitisedAndSelfIsRefused() = runBlocking {
        assertEquals("ABC234798", useCase.sanitizeInput("abc-234 798"))
        // Exactly nine hex characters are a code, filtered to the code alphabet.
        assertEquals("ABCDEF2", useCase.sanitizeInput("ABCDEF012"))
        val hash = InstanceCode.generateHash("ABC234798")
        // A lower-case hash comes back as the upper-case hash.
        assertEquals(hash, useCase.sanitizeInput(hash.lowercase()))

        assertEquals(AddContactResult.Error("Please enter a code or hash"), useCase.execute(" ", "", null, null))
        assertEquals(AddContactResult.Error("Code contains invalid characters"), useCase.execute("ABC23479I", "", null, null))
        // The third argument is the user's own code, and entering that same code is refused.
        assertEquals(AddContactResult.Error("You cannot add yourself"), useCase.execute("ABC234798", "", "ABC234798", null))
        assertEquals(AddContactResult.Error("Hash contains invalid characters"), useCase.execute("G".repeat(64), "", null, null))
        // The user's own hash, given in lower case as the fourth argument, still matches the
        // entered hash.
        assertEquals(AddContactResult.Error("You cannot add yourself"), useCase.execute(hash, "", null, hash.lowercase()))
        // Seven characters are neither a code nor a hash.
        assertEquals(AddContactResult.Error("Enter a 9-char code or 64-char hash"), useCase.execute("ABC2347", "", null, null))
    }
}
