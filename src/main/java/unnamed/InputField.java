package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class InputField extends Selectable {

    public int icon;
    public static InputField create(Menu p0, String p1, boolean p2) {
        return null;
    }

    public static InputField create(Menu p0, String p1, int p2, int p3) {
        return null;
    }

    public void setText(String p0, boolean p1) {
        
    }

}
