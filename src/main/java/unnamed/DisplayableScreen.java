package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class DisplayableScreen extends Screen {

    public Displayable displayable;
}
