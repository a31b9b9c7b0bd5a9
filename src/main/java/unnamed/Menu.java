package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Menu extends Screen {

    public Menu(ActionHandler p0) {
    }

    public Menu(ActionHandler p0, int p1) {
    }

    public Command addCommand(Command p0) {
        return null;
    }

    public Command commandById(int p0) {
        return null;
    }

    public Command commandByLabel(String p0) {
        return null;
    }

    public Command createCommand(String p0) {
        return null;
    }

    public Command createCommand(int p0) {
        return null;
    }

    public Command createScreenCommand(int p0) {
        return null;
    }

    public Command createSecondaryCommand(int p0) {
        return null;
    }

    public Command itemCommand(int p0) {
        return null;
    }

    public Command setDefaultCommand(Command p0) {
        return null;
    }

    public Selectable focused;
    public boolean closeOnCommand;
    public boolean hasRoom(int p0) {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean scrollable;
    public boolean showIcons;
    public boolean titled;
    public boolean wrapAround;
    public int focusIndex;
    public int getLineHeight() {
        return 0;
    }

    public static Command CANCEL;
    public static Command EXIT;
    public static Command SAVE;
    public static Command abortCommand;
    public static Command backCommand;
    public static Command closeCommand;
    public static Command okCommand;
    public static Command quitCommand;
    public static Command refreshCommand;
    public static Command selectCommand;
    public static String truncate(Font p0, String p1, int p2) {
        return null;
    }

    public void append(Selectable p0) {
        
    }

    public void append(Selectable[] p0) {
        
    }

    public void clear() {
        
    }

    public void insert(int p0, Selectable p1) {
        
    }

    public void refresh() {
        
    }

    public void remove(Selectable p0) {
        
    }

    public void reserve(int p0) {
        
    }

    public void setCurrent(Selectable p0) {
        
    }

    public void setTimeout(int p0) {
        
    }

}
