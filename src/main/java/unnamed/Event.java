package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Event {

    public static Event parse(byte[] p0, Request[] p1) {
        return null;
    }

}
