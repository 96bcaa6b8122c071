/*
 * Stand-in data for Azure's translation services (Translator REST and speech translation, which work in
 * Azure's cloud): a small word list, words.tsv next to this file (one column per language code, one row
 * per word), read from the project folder (setting translator.words). Text is translated word by word;
 * words the list does not know are kept, a capital first letter is kept.
 */
package translator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the word table once, on first use; translate looks each word up, ignoring case, in the
 * source column and takes the target cell of the first matching row, and detect picks the
 * candidate with the most known words.
 */
public final class WordList {
    private static final Pattern WORD = Pattern.compile("[\\p{L}'-]+");
    private static List<String> languages;
    private static List<String[]> rows;

    private WordList() {
    }

    private static synchronized void load() {
        if (rows != null) return;
        try {
            List<String[]> lines = Files.readAllLines(Paths.get(System.getProperty("translator.words", "stubs/translator/words.tsv")),
                    StandardCharsets.UTF_8).stream().filter(l -> !l.isBlank()).map(l -> l.split("\t")).toList();
            languages = Arrays.asList(lines.get(0));
            rows = lines.subList(1, lines.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The list's language codes (e.g. "fr"). */
    public static List<String> languages() {
        load();
        return languages;
    }

    /** Translates from one language to another; a locale (fr-FR) counts as its language (fr). */
    public static String translate(String text, String from, String to) {
        load();
        int source = languages.indexOf(primary(from));
        int target = languages.indexOf(primary(to));
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            // A language missing from the list leaves the text unchanged here, while Azure
            // Translator rejects an unsupported language code with an error.
            String[] row = source < 0 || target < 0 ? null : find(word, source);
            String translation = row == null ? word : row[target];
            if (Character.isUpperCase(word.charAt(0))) {
                translation = translation.substring(0, 1).toUpperCase(Locale.ROOT) + translation.substring(1);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(translation));
        }
        return m.appendTail(out).toString();
    }

    /** Of the given languages (locales), the one whose words the text uses most; the first on a tie. */
    public static String detect(String text, List<String> candidates) {
        load();
        String best = candidates.isEmpty() ? null : candidates.get(0);
        int bestCount = 0;
        for (String candidate : candidates) {
            int column = languages.indexOf(primary(candidate));
            int count = 0;
            Matcher m = WORD.matcher(text);
            while (column >= 0 && m.find()) {
                if (find(m.group(), column) != null) count++;
            }
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    private static String[] find(String word, int column) {
        for (String[] row : rows) {
            if (row[column].equalsIgnoreCase(word)) return row;
        }
        return null;
    }

    private static String primary(String language) {
        return language == null ? "" : language.split("-")[0].toLowerCase(Locale.ROOT);
    }
}
