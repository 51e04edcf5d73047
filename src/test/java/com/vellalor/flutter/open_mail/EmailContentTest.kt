/*
 * Checks that Gson reads the five-key JSON below into the expected EmailContent and writes that
 * object back out as the same JSON.
 */
package com.vellalor.flutter.open_mail

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

class EmailContentTest {
    private val json = """{"to":["a@x.in"],"cc":["b@x.in"],"bcc":["c@x.in"],"subject":"Hi","body":"Text"}"""

    @Test
    fun gsonMapsTheFiveKeysBothWays() {
        val email = Gson().fromJson(json, EmailContent::class.java)
        assertEquals(EmailContent(listOf("a@x.in"), listOf("b@x.in"), listOf("c@x.in"), "Hi", "Text"), email)
        // Parsed trees are compared, so key order and spacing may differ.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(Gson().toJson(email)))
    }
}
