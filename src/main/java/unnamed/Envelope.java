package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Envelope {

    public Envelope(Request[] p0, ChatListener p1, Object p2, String p3, ResultHandler p4) {
    }

    public ChatListener listener;
    public Hashtable headers;
    public Object tag;
    public Request[] items;
    public ResultHandler progressListener;
    public String contentType;
    public String url;
    public int priority;
    public int retries;
    public short format;
    public short mode;
    public void setHeader(String p0, String p1) {
        
    }

    public void setRoute(String p0, short p1, short p2, short p3, short p4, String p5) {
        
    }

}
