package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class FormItem extends Selectable {

    public FormItem findChild(String p0) {
        return null;
    }

    public String getOption(int p0) {
        return null;
    }

    public String getSelectedId() {
        return null;
    }

    public String getText() {
        return null;
    }

    public String sortKey;
    public boolean selectable;
    public int addChildren(FormItem[] p0) {
        return 0;
    }

    public int getSelectedIndex() {
        return 0;
    }

    public int maxSize;
    public int style;
    public static FormItem createChoice(Menu p0, String p1, int p2, String[] p3, int[] p4) {
        return null;
    }

    public static FormItem createChoiceItem(Menu p0, String p1, boolean p2) {
        return null;
    }

    public static FormItem createChoiceItem(Menu p0, String p1, int p2) {
        return null;
    }

    public static FormItem createEntry(Menu p0, String p1, int p2, String p3) {
        return null;
    }

    public static FormItem createGroup(Menu p0, String p1, int p2, int p3, String p4, boolean p5, boolean p6) {
        return null;
    }

    public static FormItem createIcon(Menu p0, int p1, String p2, int p3, int p4, boolean p5, boolean p6, boolean p7) {
        return null;
    }

    public static FormItem createInputItem(Menu p0, String p1, String p2, int p3, int p4) {
        return null;
    }

    public static FormItem createItem(Menu p0, String p1, boolean p2, boolean p3) {
        return null;
    }

    public static FormItem createItem(Menu p0, int p1, String p2, boolean p3) {
        return null;
    }

    public static FormItem createItem(Menu p0, short p1) {
        return null;
    }

    public static FormItem createLabel(Menu p0, String p1) {
        return null;
    }

    public static FormItem createLabel(Menu p0, String p1, boolean p2, boolean p3, int p4, boolean p5, boolean p6) {
        return null;
    }

    public static FormItem createNote(Menu p0, String p1) {
        return null;
    }

    public static FormItem createText(Menu p0, String p1, boolean p2, boolean p3, int p4, boolean p5, boolean p6) {
        return null;
    }

    public static FormItem createTextField(Menu p0, String p1, String p2) {
        return null;
    }

    public static FormItem[] createTexts(Menu p0, String p1, boolean p2, boolean p3, int p4, boolean p5, boolean p6) {
        return null;
    }

    public void addChild(FormItem p0) {
        
    }

    public void clear() {
        
    }

    public void getSelected(boolean[] p0) {
        
    }

    public void removeChild(FormItem p0) {
        
    }

    public void select(FormItem p0) {
        
    }

    public void setBadge(int p0) {
        
    }

    public void setEditable(boolean p0) {
        
    }

    public void setIcon(int p0) {
        
    }

    public void setInputMode(int p0) {
        
    }

    public void setLayout(short p0) {
        
    }

    public void setRunning(boolean p0) {
        
    }

    public void setSelected(int p0, boolean p1) {
        
    }

    public void setText(String p0) {
        
    }

    public void setTitle(String p0) {
        
    }

    public void submit() {
        
    }

    public void updateChild(FormItem p0, String p1) {
        
    }

}
