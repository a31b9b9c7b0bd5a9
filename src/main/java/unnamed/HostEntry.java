package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class HostEntry {

    public HostEntry(String p0, int p1, int p2, boolean p3) {
    }

    public String[] valuesOf(String p0) {
        return null;
    }

    public void clearKey(String p0) {
        
    }

    public void close() {
        
    }

    public void reload() {
        
    }

    public void toggle(String p0, String p1) {
        
    }

}
