/*
 * Reversibly scrambles text. Encryption Base64-encodes the input, then swaps the case of every
 * letter, shifts every digit by eight modulo ten, and maps '=' to '!' and '/' to '@'. Decryption
 * applies the inverse substitution and then Base64-decodes the result. Only encryptUal and
 * decryptUal are public.
 */
package com.ma.kmmcipher.shared

class Cipher {
    private val SHIFT_ENC = 8
    private val SHIFT_DEC = 2

    private fun isLowerCase(c: Char): Boolean {
        return c in 'a'..'z'
    }

    private fun isDigit(c: Char): Boolean {
        return c in '0'..'9'
    }

    private fun isLetter(c: Char): Boolean {
        return (c in 'a'..'z' || c in 'A'..'Z')
    }

    private fun encrypt(string: String): String {
        // If code returns null, the trailing elvis makes the result the empty string.
        return code(string)?.fold("") { acc, c ->
            acc +
                    when {
                        isLetter(c) -> {
                            if (isLowerCase(c)) c.uppercaseChar() else c.lowercaseChar()
                        }
                        // Adding 8 modulo 10 is undone by adding 2 modulo 10 in decrypt: '3'
                        // becomes 1, and 1 becomes 3 again. The Int is appended to the accumulator
                        // as its decimal text.
                        isDigit(c) -> {
                            (c.toString().toInt() + SHIFT_ENC) % 10
                        }
                        c == '=' -> {
                            '!'
                        }
                        c == '/' -> {
                            '@'
                        }
                        else -> {
                            c
                        }
                    }
                }
            ?: ""
    }

    private fun decrypt(string: String): String {
        // The substitution has to run before decode, because the text is only valid Base64 again
        // once case, digits, '=' and '/' are restored.
        return string.fold("") { acc, c ->
            acc +
                    when {
                        isLetter(c) -> {
                            if (isLowerCase(c)) c.uppercaseChar() else c.lowercaseChar()
                        }
                        isDigit(c) -> {
                            (c.toString().toInt() + SHIFT_DEC) % 10
                        }
                        c == '!' -> {
                            '='
                        }
                        c == '@' -> {
                            '/'
                        }
                        else -> {
                            c
                        }
                    }
                }.decode()
    }

    fun encryptUal(msg: String): String {
        return encrypt(msg)
    }

    fun decryptUal(msg: String): String {
        return decrypt(msg)
    }
}
