package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Globals {

    public static String statusLabel(int p0) {
        return null;
    }

    public static int[] iconIds;
}
