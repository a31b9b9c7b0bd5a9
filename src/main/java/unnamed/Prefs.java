package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class Prefs {

    public static Boolean parseFlag(String p0) {
        return null;
    }

    public static Font getFont() {
        return null;
    }

    public static Font getHeaderFont() {
        return null;
    }

    public static Font getListFont() {
        return null;
    }

    public static FormItem[] layoutText(Menu p0, char[] p1, boolean p2, boolean p3, int p4) {
        return null;
    }

    public static String contactFor(String p0) {
        return null;
    }

    public static String decodeName(String p0) {
        return null;
    }

    public static String defaultName() {
        return null;
    }

    public static String defaultNickname(String p0) {
        return null;
    }

    public static String displayAddress(String p0) {
        return null;
    }

    public static String escapeName(String p0) {
        return null;
    }

    public static String formatAddress(String p0) {
        return null;
    }

    public static String getOwnName() {
        return null;
    }

    public static String getStatusMessage(int p0) {
        return null;
    }

    public static String getString(short p0) {
        return null;
    }

    public static String getWidthText(String p0) {
        return null;
    }

    public static String newKey(String p0, boolean p1) {
        return null;
    }

    public static String normalize(String p0, boolean p1) {
        return null;
    }

    public static String normalizeAddress(String p0) {
        return null;
    }

    public static String normalizeId(String p0) {
        return null;
    }

    public static String normalizeStatus(String p0) {
        return null;
    }

    public static String toAddress(String p0) {
        return null;
    }

    public static String toBaseId(String p0) {
        return null;
    }

    public static String trimName(String p0) {
        return null;
    }

    public static String[] filterCodes;
    public static String[] getChoices() {
        return null;
    }

    public static String[] sortOrderCodes;
    public static String[] urls;
    public static boolean getFlag(short p0) {
        return false;
    }

    public static boolean hasAlerts() {
        return false;
    }

    public static boolean hasConnection() {
        return false;
    }

    public static boolean hasNotify() {
        return false;
    }

    public static boolean hasOwnAddress() {
        return false;
    }

    public static boolean isDirty() {
        return false;
    }

    public static boolean isFullScreen() {
        return false;
    }

    public static boolean isGatewayMode() {
        return false;
    }

    public static boolean isLimited() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isPending(int p0) {
        return false;
    }

    public static boolean isPresenceMode() {
        return false;
    }

    public static boolean isSimpleMode() {
        return false;
    }

    public static boolean isSuccess(String p0) {
        return false;
    }

    public static boolean isTooLong(String p0) {
        return false;
    }

    public static boolean isValid(String p0) {
        return false;
    }

    public static boolean keepErrorAlerts() {
        return false;
    }

    public static boolean matches(String p0, String p1) {
        return false;
    }

    public static boolean requiresAuthorization() {
        return false;
    }

    public static int getDefault(int p0) {
        return 0;
    }

    public static int getInt(short p0) {
        return 0;
    }

    public static int getWidth() {
        return 0;
    }

    public static int[] getFilterIds() {
        return null;
    }

    public static int[] recentLimits;
    public static long getLong(String p0, long p1) {
        return 0;
    }

    public static void commit() {
        
    }

    public static void flush() {
        
    }

    public static void load() {
        
    }

    public static void resetSession() {
        
    }

    public static void resetStats() {
        
    }

    public static void save() {
        
    }

    public static void setDefaultIndex(int p0) {
        
    }

    public static void setFlag(short p0, boolean p1) {
        
    }

    public static void setInt(short p0, int p1) {
        
    }

    public static void setString(short p0, String p1) {
        
    }

    public static void storeAddress(String p0) {
        
    }

}
