/*
 * Callback an Envelope holds as its listener; its single method receives an Event and may throw.
 */
package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public interface ChatListener {

    void onResult(int p0, String p1, Event p2, Object p3) throws Exception;
}
