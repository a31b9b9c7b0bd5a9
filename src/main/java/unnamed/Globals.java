package unnamed;

/**
 * Static UI tables.
 */
public class Globals {

    /** Icons paired with the lines of string 1088 (mood choices); line 0, no mood, has none. */
    public static int[] iconIds = { -1, 4609, 4610, 4611, 4612, 4613, 4614, 4615 };

    /**
     * Text appended to the contact list header for a status value (setting 7): the name of the
     * status choice with that value, after a space; "" for an unknown value.
     */
    public static String statusLabel(int status) {
        int[] ids = Prefs.getFilterIds();
        String[] names = RosterStore.getFilterNames();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == status) {
                return " " + names[i];
            }
        }
        return "";
    }
}
