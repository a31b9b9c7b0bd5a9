package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class MainCanvas extends Canvas {
    public Screen screen;

    public MainCanvas() {
    }

    public void setScreen(Screen p0) {
        
    }

    protected void paint(Graphics p0) {
        
    }

}
