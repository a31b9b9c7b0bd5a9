package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class AppResources {

    public static Hashtable parseExtras(String p0) {
        return null;
    }

    public static Image getImage(int p0) {
        return null;
    }

    public static String asText(Object p0) {
        return null;
    }

    public static String displayName() {
        return null;
    }

    public static String encodeLabel(int p0) {
        return null;
    }

    public static String getAccountName() {
        return null;
    }

    public static String getEncoding() {
        return null;
    }

    public static String getSetting(String p0, String p1) {
        return null;
    }

    public static String getValue(int p0) {
        return null;
    }

    public static String prefix() {
        return null;
    }

    public static String selfId() {
        return null;
    }

    public static String truncate(String p0, int p1) {
        return null;
    }

    public static String wrap(char[] p0) {
        return null;
    }

    public static StringBuffer encode(char[] p0) {
        return null;
    }

    public static String[] labels;
    public static String[] mergeGroups(String[] p0, String p1) {
        return null;
    }

    public static String[] names;
    public static String[] split(String p0) {
        return null;
    }

    public static String[] split(String p0, char p1) {
        return null;
    }

    public static String[] splitLines(String p0) {
        return null;
    }

    public static String[] without(String[] p0, String p1) {
        return null;
    }

    public static boolean isBlank(String p0) {
        return false;
    }

    public static boolean isEmpty(String p0) {
        return false;
    }

    public static boolean isGroup(String p0) {
        return false;
    }

    public static int count;
    public static int toIntOr(String p0, int p1) {
        return 0;
    }

    public static int[] labelIndices;
    public static void appendItem(StringBuffer p0, String p1, boolean p2) {
        
    }

    public static void appendMarker(StringBuffer p0, char p1, short p2) {
        
    }

    public static void init() {
        
    }

}
