/*
 * Checks that a form field parsed from server JSON supplies the input card of a chat message's
 * meta, that writing the field back gives equal JSON, and that keys missing from the JSON keep
 * their defaults.
 */
package app.form

import app.json.JsonUtils
import app.model.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Hashtable

/** A form field as the server sends it, read into a message's meta, where the input holders find its card. */
class FormFieldTest {
    @Test
    fun inputCardOfAMessageComesFromItsFormField() {
        val json = """{"field_name":"email","format":"email","skippable":true,"suggestions":["a@b.c"],
            "input_card":{"type":"email","maxlength":64,"placeholder":"Your e-mail","visibility":"public"}}"""
        val field = FormField(JsonUtils.parse(json) as Hashtable<*, *>)
        val message = ChatMessage("q1", messageType = ChatMessage.MessageType.InputText, meta = ChatMessage.Meta(formField = field))
        val card = message.meta!!.inputCard!!
        assertEquals("email", card.type)
        assertEquals(64, card.maxLength)
        // Both sides are parsed before comparing, so the key order that toString writes does not
        // matter.
        assertEquals(JsonUtils.parse(json), JsonUtils.parse(field.toString()))
    }

    @Test
    fun absentKeysKeepDefaultsAndAreWrittenAsDefaults() {
        val field = FormField(Hashtable<Any, Any>())
        assertFalse(field.isSkippable)
        // An empty table still writes skippable, because its false default is part of the output.
        assertEquals("{\"skippable\":false}", field.toString())
    }
}
