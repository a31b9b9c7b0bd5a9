package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Selector extends BaseScreen {

    public Selector(MainController p0, SelectionListener p1) {
        super(p0, p1);
    }

    public String[] split(String p0) {
        return null;
    }

    public int count() {
        return 0;
    }

    public static HostEntry defaultEntry;
    public static Selector instance;
}
