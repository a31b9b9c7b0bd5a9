package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class BaseScreen implements SelectionListener, ActionHandler, Page {

    public BaseScreen(MainController p0, SelectionListener p1) {
    }

    public Command cancelCommand;
    public Command defaultCommand;
    public Command[] getCommands(Selectable p0, Menu p1) {
        return null;
    }

    public MainController app;
    public Screen current;
    public Screen getScreen() {
        return null;
    }

    public SelectionListener listener;
    public int selectedIndex;
    public int startIndex;
    public void dismiss() {
        
    }

    public void display() {
        
    }

    public void handleCommand(Command p0, Selectable p1, Menu p2) {
        
    }

    public void onFinish() {
        
    }

    public void onRequestFailed() {
        
    }

    public void onResult(String p0, int p1, int p2, boolean p3) {
        
    }

    public void onResult(int p0, String p1, Event p2, Object p3) throws Exception {
        
    }

    public void show() {
        
    }

    public void handle(String p0, int p1, Event p2, Object p3) {
        
    }

}
