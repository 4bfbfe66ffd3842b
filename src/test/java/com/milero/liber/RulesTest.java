/*
 * Pins the string rules the screens depend on. AuthorOpere splits a name|album entry and derives a
 * folder name. MainActivity and AuthorsAdapter turn an author entry into a display name, xtime
 * formats milliseconds, and getAuthorNote picks one language's link from a langlinks JSON answer.
 * Private MainActivity methods are reached through call.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void workNameAlbumAndFolder() {
        AuthorOpere work = new AuthorOpere("Requiem (K 626)|https://host/requiem/");
        assertEquals("Requiem (K 626)", work.getName());
        assertEquals("https://host/requiem/", work.getAlbum());
        // The folder name stops before a parenthesis or quote and is trimmed, so "Requiem (K 626)"
        // gives Requiem and the quoted title gives Ave.
        assertEquals("Requiem", work.getNameDir());
        AuthorOpere saved = new AuthorOpere("Ave \"verum\"|/data/x/Opere.json");
        assertEquals("Ave", saved.getNameDir());
        // An entry with no | has an empty album and uses the whole text as its name.
        assertEquals("", new AuthorOpere("Plain").getAlbum());
        assertEquals("Plain", new AuthorOpere("Plain").getName());
        String longName = "A very long title of a work that goes on and on, beyond fifty";
        // A name longer than the limit is cut to its first 49 characters and trimmed.
        assertEquals(longName.substring(0, 49).trim(), new AuthorOpere(longName + "|x").getNameDir());
    }

    @Test
    public void authorFormatting() {
        // The cases show the rules. A slug before = is dropped, "surname, given names" is swapped,
        // a trailing ", vedi ..." is dropped, text after ':' goes between given names and surname,
        // and a single word with no comma gives an empty string.
        String[][] cases = {
                {"mozart=Mozart, Wolfgang Amadeus", "Wolfgang Amadeus Mozart"},
                {"Verdi, Giuseppe, vedi Verdi", "Giuseppe Verdi"},
                {"x=Bach, Johann Sebastian :Cantate", "Johann Sebastian Cantate Bach"},
                {"x=Anonimo", ""},
        };
        for (String[] c : cases) {
            assertEquals(c[1], MainActivity.author(c[0]));
            // MainActivity and AuthorsAdapter each keep their own copy of the rule, and both must
            // agree.
            assertEquals(c[1], AuthorsAdapter.author(c[0]));
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // Takes the first declared method with that name, whatever its parameters, and
                // invokes it on a newly built activity.
                return m.invoke(Robolectric.buildActivity(MainActivity.class).setup().get(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void statusTimeFormat() throws Exception {
        assertEquals("2:05", call("xtime", 125000));
        // Seconds are truncated and a time under a minute has no minutes part: 5999 ms gives 05,
        // while 125000 ms is 2 min 5 s, shown as 2:05.
        assertEquals("05", call("xtime", 5999));
        assertEquals("1:00", call("xtime", 60000));
    }

    @Test
    public void langlinksLookup() throws Exception {
        String json = "{\"query\":{\"langlinks\":[{\"lang\":\"de\",\"url\":\"https://de.wikipedia.org/wiki/X\"},"
                + "{\"lang\":\"en\",\"url\":\"https://en.wikipedia.org/wiki/X\"},{\"lang\":\"fr\",\"url\":\"\"}]}}";
        // The matching language's URL gets ?printable=yes. A missing language, an empty url, or
        // JSON without query.langlinks all give an empty string.
        assertEquals("https://en.wikipedia.org/wiki/X?printable=yes", call("getAuthorNote", json, "en"));
        assertEquals("", call("getAuthorNote", json, "es"));
        assertEquals("", call("getAuthorNote", json, "fr"));
        assertEquals("", call("getAuthorNote", "{\"lang\":\"en\",\"url\":\"https://en.wikipedia.org/wiki/X\"}", "en"));
    }
}
