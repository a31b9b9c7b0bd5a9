package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Prefs, AppResources and LocaleStrings the jobs rest on. */
public class SettingsRulesTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startClient("Account: Carol", "Password: pw", "Auto-Login: yes");
        waitFor("Accept");
    }

    /** What a restart does to the settings: the values in memory are gone, then read from the store. */
    static void reload() throws Exception {
        Prefs.flush();
        ((Hashtable<?, ?>) prefsField("values").get(null)).clear();
        prefsField("loaded").set(null, false);
        Prefs.load();
    }

    static Field prefsField(String name) throws Exception {
        Field f = Prefs.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The JAD's settings are the defaults of 101/102/103/124 (and the server URLs); other keys
     * have their own; values set survive a reload, a removed text falls back to the JAD again. */
    @Test
    public void shippedSettingsDefaultsAndPersistence() throws Exception {
        String url = "http://127.0.0.1:" + port + "/im";
        assertEquals("Carol", Prefs.getString((short) 101));
        assertEquals("pw", Prefs.getString((short) 102));
        assertEquals(url, Prefs.getString((short) 103));
        assertEquals(url, Prefs.urls[Prefs.getInt((short) 106)]);
        assertTrue(Prefs.getFlag((short) 124));
        assertFalse(Prefs.hasAlerts());
        assertEquals(60, Prefs.getInt((short) 29));
        assertEquals(0, Prefs.getInt((short) 34));
        assertEquals("", Prefs.getString((short) 138));

        Prefs.setString((short) 101, "dave");
        Prefs.setInt((short) 29, 5);
        Prefs.setFlag((short) 124, false);
        Prefs.setString((short) 138, "Dé; 中");
        reload();
        assertEquals("dave", Prefs.getString((short) 101));
        assertEquals(5, Prefs.getInt((short) 29));
        assertFalse(Prefs.getFlag((short) 124));
        assertEquals("Dé; 中", Prefs.getString((short) 138));
        assertEquals(1800, Prefs.getInt((short) 16));
        assertEquals("pw", Prefs.getString((short) 102));

        Prefs.setString((short) 101, null);
        reload();
        assertEquals("Carol", Prefs.getString((short) 101));
        assertEquals(5, Prefs.getInt((short) 29));
    }

    /** Names are escaped for the wire and read back; ids compare without "wv:", spaces and case. */
    @Test
    public void addressNormalisation() {
        String name = "a b%c,d;e=fé中\n";
        assertEquals("a%20b%25c%2Cd%3Be%3Dfé%u4E2D%0A", Prefs.escapeName(name));
        assertEquals(name, Prefs.decodeName(Prefs.escapeName(name)));
        assertEquals("100%zz%", Prefs.decodeName("100%zz%"));
        assertEquals("Bob", Prefs.toBaseId(" WV:Bob "));
        assertEquals("bob", Prefs.normalizeAddress(" wv:BoB"));
        assertTrue(Prefs.matches("wv:BOB", "bob "));
        assertFalse(Prefs.matches("bob", "bobby"));
        assertFalse(Prefs.matches(null, "bob"));
    }

    /** Ints read from texts fall back to the default; the texts come from /im.lng with %n filled
     * (a "%" in a value does not loop). */
    @Test(timeout = 5000)
    public void intsAndTexts() {
        assertEquals(42, AppResources.toIntOr(" 42 ", -1));
        assertEquals(-1, AppResources.toIntOr("4x", -1));
        assertEquals(-1, AppResources.toIntOr(null, -1));
        assertEquals("bob is online.", LocaleStrings.getFormattedString(3, new String[] {"bob"}));
        assertEquals("50% is online.", LocaleStrings.getFormattedString(3, new String[] {"50%"}));
        assertEquals("New group chat", LocaleStrings.getString(1101));
        assertEquals("NoLang", LocaleStrings.getString(1002));
    }

    /** A value holding its own key is put in once: the text does not grow without end. */
    @Test(timeout = 5000)
    public void valueWithItsOwnKey() {
        assertEquals("%1 a is online.", LocaleStrings.getFormattedString(3, new String[] {"%1 a"}));
    }
}
