package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.json.JsonUtils;

import org.junit.Test;

import java.util.Hashtable;

public class FormFieldTest {
    @Test
    public void fieldReadFromJsonIsWrittenBackWithItsValues() {
        String json = "{\"field_name\":\"email\",\"format\":\"email\",\"skippable\":true,\"suggestions\":[\"a@b.c\"],"
                + "\"input_card\":{\"type\":\"email\",\"maxlength\":40,\"placeholder\":\"Mail\",\"visibility\":null}}";
        FormField field = new FormField((Hashtable) JsonUtils.parse(json));

        assertEquals(40, field.getInputCard().getMaxLength());
        assertEquals(JsonUtils.parse(json.replace(",\"visibility\":null", "")), field.toHashtable());
        assertEquals(field.toHashtable(), JsonUtils.parse(field.toString()));
    }

    @Test
    public void absentKeysKeepDefaultsAndAreWrittenAsDefaults() {
        FormField field = new FormField(new Hashtable());
        assertFalse(field.isSkippable());
        assertEquals("{\"skippable\":false}", field.toString());
    }
}
