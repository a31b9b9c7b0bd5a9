package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class PageStore {

    public long getTimestamp(String p0) {
        return 0;
    }

    public static PageStore restore(String p0) {
        return null;
    }

    public static PageStore store;
    public static String getBareId(String p0) {
        return null;
    }

    public static String[] getMessages(String p0) {
        return null;
    }

    public static String[] getRecentIds() {
        return null;
    }

    public static boolean isInvitation(String p0) {
        return false;
    }

    public static boolean isJumpEntry(String p0) {
        return false;
    }

    public static int countMessages(String p0) {
        return 0;
    }

    public static int getIcon(String p0) {
        return 0;
    }

    public static void close() {
        
    }

    public static void init() {
        
    }

    public static void load(String p0, boolean p1) {
        
    }

    public static void queue(String p0, String p1, SelectionListener p2, Selector p3) {
        
    }

    public static void register(PageStore p0) {
        
    }

    public static void remove(String p0) {
        
    }

    public static void saveMessage(String p0, String p1) {
        
    }

}
