package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class RosterStore {

    public Hashtable pendingQueue;
    public String buildMessage(String p0, boolean p1, String p2) {
        return null;
    }

    public String formatStatus(String p0, String p1) {
        return null;
    }

    public String getClientAt(int p0) {
        return null;
    }

    public String getClientVersion(String p0) {
        return null;
    }

    public String getDisplayName(String p0) {
        return null;
    }

    public String getJid(int p0) {
        return null;
    }

    public String getName(int p0) {
        return null;
    }

    public String getNickname(String p0) {
        return null;
    }

    public String getPhoneAt(int p0) {
        return null;
    }

    public String getStatus(String p0) {
        return null;
    }

    public String getStatusAt(int p0) {
        return null;
    }

    public String getStatusTextAt(int p0) {
        return null;
    }

    public String getVCardField(int p0, String p1) {
        return null;
    }

    public String rosterKey(String p0) {
        return null;
    }

    public String[] allIds() {
        return null;
    }

    public String[] getGroups() {
        return null;
    }

    public String[] getGroupsOf(String p0) {
        return null;
    }

    public String[] getPendingJids() {
        return null;
    }

    public boolean canEnable(String p0) {
        return false;
    }

    public boolean contains(String p0) {
        return false;
    }

    public boolean hasEntries(String p0) {
        return false;
    }

    public boolean hasMember(String p0, String p1) {
        return false;
    }

    public boolean isChanged(String p0) {
        return false;
    }

    public boolean isEnabled(String p0) {
        return false;
    }

    public boolean isFull() {
        return false;
    }

    public boolean isHidden(String p0) {
        return false;
    }

    public boolean isOnline(String p0) {
        return false;
    }

    public boolean isPending(String p0) {
        return false;
    }

    public boolean isReadOnly(String p0) {
        return false;
    }

    public int getIcon(String p0) {
        return 0;
    }

    public int getSortOrder(String p0) {
        return 0;
    }

    public int getSortOrderIcon(String p0) {
        return 0;
    }

    public int getUnreadCount(String p0) {
        return 0;
    }

    public int indexOf(String p0) {
        return 0;
    }

    public int memberCount;
    public int[] pendingIndexes() {
        return null;
    }

    public static RosterStore open(String p0) {
        return null;
    }

    public static String describeClient(String p0, String p1) {
        return null;
    }

    public static String[] getFilterNames() {
        return null;
    }

    public static int[] getFilterIcons() {
        return null;
    }

    public void addContact(String p0) {
        
    }

    public void addMember(String p0, String p1) {
        
    }

    public void clearAll() {
        
    }

    public void clearIndexes(int[] p0) {
        
    }

    public void collectGroupMembers(String p0, Vector p1) {
        
    }

    public void collectUngrouped(Vector p0) {
        
    }

    public void commit() {
        
    }

    public void deleteGroup(String p0) {
        
    }

    public void flush() {
        
    }

    public void removeFromGroup(String p0, String p1) {
        
    }

    public void resetPending() {
        
    }

    public void save() {
        
    }

    public void setAuthorized(String p0, boolean p1) {
        
    }

    public void setBlocked(String p0, boolean p1) {
        
    }

    public void setDirty(String p0, boolean p1) {
        
    }

    public void setEnabled(String p0, boolean p1) {
        
    }

    public void setExtra(String p0, String p1) {
        
    }

    public void setGroup(String p0, String p1) {
        
    }

    public void setListed(String p0, boolean p1) {
        
    }

    public void setNickname(String p0, String p1) {
        
    }

    public void setNote(String p0, String p1) {
        
    }

    public void setPhone(String p0, String p1) {
        
    }

    public void setProperties(String p0, Hashtable p1) {
        
    }

    public void setStatusText(String p0, String p1) {
        
    }

    public void setTitle(String p0, String p1) {
        
    }

}
