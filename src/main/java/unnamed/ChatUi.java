package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class ChatUi {

    public static String[] get(String p0) {
        return null;
    }

    public static String[] getGroupNames() {
        return null;
    }

    public static boolean addBuddy(String p0, String p1, String p2) {
        return false;
    }

    public static void clear(String p0) {
        
    }

    public static void clearAll() {
        
    }

    public static void postGroupEvent(String p0, String p1, String p2, String p3) {
        
    }

    public static void postNotice(String p0, String p1, String p2, short p3) {
        
    }

    public static void put(String p0, String p1) {
        
    }

    public static void putMessage(String p0, String p1, String p2, short p3, boolean p4) {
        
    }

    public static void putStatus(String p0, String p1, String p2, boolean p3) {
        
    }

    public static void setActive(boolean p0) {
        
    }

    public static void showRequest(String p0, int p1) {
        
    }

}
