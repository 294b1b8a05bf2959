/*
 * Checks that Cipher turns a URL into its encoded form and back again, and that Platform reports
 * the SDK level the Robolectric runner is running.
 */
package com.ma.kmmcipher.shared

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CipherTest {

    @Test
    fun encryptsFromBase64ByCipherRulesAndDecryptsBack() {
        val text = "https://ual.example/?id=7?"
        // Base64 "aHR0cHM6Ly91YWwuZXhhbXBsZS8/aWQ9Nz8=": case swapped, digits + 8, '/' to '@', '=' to '!'.
        val encrypted = Cipher().encryptUal(text)
        assertEquals("Ahr8Chm4lY79ywWUzxHHBxbSzs6@Awq7nZ6!", encrypted)
        // Decrypting the output must return the exact input.
        assertEquals(text, Cipher().decryptUal(encrypted))
    }

    @Test
    fun platformNamesAndroidAndItsSdk() {
        // The number is the runner's emulated SDK level, so changing that level changes the
        // expected string.
        assertEquals("Android 35", Platform().platform)
    }
}
