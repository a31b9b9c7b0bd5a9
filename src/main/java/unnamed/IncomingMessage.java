package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class IncomingMessage extends Event {

    public IncomingMessage nextPart() {
        return null;
    }

    public Object getField(String p0) {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getSender() {
        return null;
    }

    public String getText() {
        return null;
    }

    public String type;
    public boolean flush(boolean p0) {
        return false;
    }

    public boolean isBroadcast() {
        return false;
    }

    public boolean isPresence() {
        return false;
    }

    public boolean refresh;
    public int getIndex() {
        return 0;
    }

    public int getTotal() {
        return 0;
    }

}
