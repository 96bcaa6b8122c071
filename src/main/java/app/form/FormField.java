/*
 * Converts a parsed JSON object, given as a Hashtable, into a form field with an optional nested
 * input card, and turns it back into a Hashtable whose JSON text toString returns through
 * JsonUtils. Each constructor reads keys by name and casts the values, so every value must already
 * have the cast type: String, ArrayList, Boolean or Integer. toHashtable writes back only the
 * strings and lists that are non-null. It always writes skippable and maxlength, even when the
 * source map had neither key.
 */
package app.form;

import java.util.ArrayList;
import java.util.Hashtable;

import app.json.JsonUtils;

public class FormField {
    private InputCard inputCard;
    private ArrayList suggestions;
    private String format;
    private String fieldName;
    private boolean skippable;

    public String getFieldName() {
        return fieldName;
    }

    public InputCard getInputCard() {
        return inputCard;
    }

    public ArrayList getSuggestions() {
        return suggestions;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /**
     * A missing key leaves the matching field null. The exception is "skippable", which stays
     * false. The input card is built only when "input_card" is present.
     */
    public FormField(Hashtable field) {
        if(field.containsKey("input_card")) {
            inputCard = new InputCard((Hashtable)field.get("input_card"));
        }
        suggestions = (ArrayList)field.get("suggestions");
        format = (String)field.get("format");
        fieldName = (String)field.get("field_name");
        if(field.containsKey("skippable")) {
            // The value must be a Boolean, which this line unboxes.
            skippable = (Boolean) field.get("skippable");
        }
    }

    /**
     * This is an inner, non-static class, so each InputCard belongs to the FormField whose
     * constructor creates it.
     */
    public class InputCard {
        private String visibility;
        private int maxLength;
        private ArrayList options;
        private String placeholder;
        private String type;

        public int getMaxLength() {
            return maxLength;
        }

        public String getType() {
            return type;
        }

        public InputCard(Hashtable inputCard) {
            visibility = (String)inputCard.get("visibility");
            if(inputCard.containsKey("maxlength")){
                // The value must be an Integer, which the cast unboxes. Without the key, maxLength
                // stays 0, and toHashtable still writes that 0 under "maxlength".
                maxLength = (int)inputCard.get("maxlength");
            }
            options = (ArrayList)inputCard.get("options");
            placeholder = (String)inputCard.get("placeholder");
            type = (String)inputCard.get("type");
        }

        public Hashtable toHashtable() {
            Hashtable inputCard = new Hashtable();
            if(visibility != null) {
                inputCard.put("visibility", visibility);
            }
            inputCard.put("maxlength", maxLength);
            if(options != null) {
                inputCard.put("options", options);
            }
            if(placeholder != null) {
                inputCard.put("placeholder", placeholder);
            }
            if(type != null) {
                inputCard.put("type", type);
            }
            return inputCard;
        }

        @Override
        public String toString() {
            return JsonUtils.toJson(toHashtable());
        }
    }

    public Hashtable toHashtable(){
        Hashtable field = new Hashtable();
        if(format != null) {
            field.put("format", format);
        }
        // This is written even when the source had no "skippable" key, so a round trip adds
        // "skippable": false to the output.
        field.put("skippable", skippable);
        if(fieldName != null) {
            field.put("field_name", fieldName);
        }
        if(inputCard != null){
            field.put("input_card", inputCard.toHashtable());
        }
        if(suggestions != null) {
            field.put("suggestions", suggestions);
        }

        return field;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(toHashtable());
    }
}
