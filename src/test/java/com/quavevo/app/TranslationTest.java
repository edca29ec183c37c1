/*
 * Checks the app's translation tables against its English texts. One test starts MainActivity
 * under German qualifiers and looks on screen for the German text of "Censoring". The other scans
 * the app package's source files with regular expressions for the arguments of L.s calls and Zone
 * constructors, decodes them with unquote, adds Plan.DEFAULT_EN, and requires every table in
 * L.OTHER to have each text as a key. The tables are read as JSON resources under /i18n.
 */
package com.quavevo.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    /**
     * LIT matches one double-quoted literal: any character except a quote or backslash, or a
     * backslash with the character after it, so an escaped quote does not end the match.
     */
    private static final String LIT = "\"(?:[^\"\\\\]|\\\\.)*\"";
    /**
     * ARG's single group captures one literal or several joined by +; for "ab" + "cd", unquote
     * later yields abcd.
     */
    private static final String ARG = "\\s*(" + LIT + "(?:\\s*\\+\\s*" + LIT + ")*)\\s*";

    @Test
    @Config(qualifiers = "de")
    public void launcherScreenShowsTheTable() throws Exception {
        // Checked just now: the screen does not ask the plan's server.
        Prefs.sp(RuntimeEnvironment.getApplication()).edit()
                .putLong("plan.triedAt", System.currentTimeMillis()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The German text must differ from the English one, or the search could pass on an
        // untranslated word.
        String censoring = table("de").getString("Censoring");
        assertNotEquals("Censoring", censoring);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by substring and ignores case, so exact equality is checked
        // afterwards.
        a.getWindow().getDecorView().findViewsWithText(found, censoring, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.stream().anyMatch(v -> ((TextView) v).getText().toString().equals(censoring)));
    }

    @Test
    public void everyEnglishTextHasAnEntryInEachTable() throws Exception {
        // The English texts handed to L.s: literal pairs, the zones' names and the plan's default message.
        List<String> english = new ArrayList<>();
        // In both patterns, group 2 is the second captured argument. Arguments that are not pure
        // literals do not match and are skipped.
        Pattern call = Pattern.compile("L\\.s\\(" + ARG + "," + ARG + "\\)");
        Pattern zone = Pattern.compile("new Zone\\(\\s*" + LIT + "\\s*," + ARG + "," + ARG + ",");
        // Files.list does not descend into subfolders, and the path is resolved against the
        // working directory.
        try (Stream<Path> files = Files.list(Path.of("src/main/java/com/quavevo/app"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String src = Files.readString(f);
                for (Pattern p : new Pattern[]{call, zone})
                    for (Matcher m = p.matcher(src); m.find(); ) english.add(unquote(m.group(2)));
            }
        }
        english.add(Plan.DEFAULT_EN);
        // The test fails if fewer than 101 texts are found, so patterns that match nothing cannot
        // make the loop below pass without checking anything.
        assertTrue(english.size() > 100);
        for (String lang : L.OTHER) {
            JSONObject t = table(lang);
            for (String en : english) assertTrue(lang + ": " + en, t.has(en));
        }
    }

    private static JSONObject table(String lang) throws Exception {
        // A missing table gives a null stream, and readAllBytes then throws a
        // NullPointerException.
        try (InputStream in = L.class.getResourceAsStream("/i18n/" + lang + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The text of one or more Java string literals joined with +. */
    private static String unquote(String literals) {
        StringBuilder out = new StringBuilder();
        for (Matcher m = Pattern.compile(LIT).matcher(literals); m.find(); ) {
            String s = m.group();
            // The loop runs from index 1 to length minus 2, which skips the quotes around each
            // literal.
            for (int i = 1; i < s.length() - 1; i++) {
                char c = s.charAt(i);
                if (c != '\\') { out.append(c); continue; }
                c = s.charAt(++i);
                if (c == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
            }
        }
        return out.toString();
    }
}
