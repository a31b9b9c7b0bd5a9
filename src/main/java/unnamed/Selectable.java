package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Selectable {

    public String id;
    public String value;
    public int kind;
    public int type;
}
