/*
 * Builds a menu screen that lists recent conversations, one section per roster group, a section
 * that holds offline and group-less contacts, and a section for pending ids, then turns menu
 * commands and dialog results on that screen into actions. The constructor appends the sections in
 * order: header, recent list, group sections, groupsField, and then ungroupedField if pending ids
 * exist. addContact moves an entry to a section by its state: pending ids go to ungroupedField,
 * online contacts to their group section, and the rest to groupsField. Each section's child count
 * is kept by hand in a field and written into its title, so every add or remove must adjust both.
 * The recent list is rebuilt lazily: markDirty sets a flag and the next show calls reload.
 * getCommands picks commands for the focused section; handleCommand, handleListCommand and the two
 * onResult methods carry them out.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends BaseScreen {
   /**
    * Cap on recent entries shown by reload, read once at the end of the constructor from
    * Prefs.recentLimits using setting 106 as the index.
    */
   private final int maxShown;
   /**
    * Recent-conversation section; its child ids are page-store ids, which may contain "/" or start
    * with "?" or ":".
    */
   private FormItem contactsField;
   /**
    * Receives the entries from collectUngrouped, plus any contact that addContact finds neither
    * online nor pending.
    */
   private FormItem groupsField;
   /**
    * One section per roster group except the excluded one, indexed like groupCounts; each
    * section's id holds the group name, which indexOfGroup matches against.
    */
   private FormItem[] groupFields;
   /**
    * Section for pending ids; stays null until updateUngrouped sees pending ids, so each use
    * checks it for null first.
    */
   private FormItem ungroupedField;
   private int ungroupedCount;
   private Menu menu;
   private InputField headerField;
   private int[] groupCounts;
   private int groupsCount;
   /**
    * Recent entry count from the last reload, lowered by removeContact so the title stays in step.
    */
   private int shownCount;
   private Command disconnectCommand;
   private Command myStatusCommand;
   private Command addCommand;
   private Command helpCommand;
   private Command selectorCommand;
   private Command sendCommand;
   private Command chatCommand;
   private Command deleteGroupChatCommand;
   private Command okCommand;
   private Command detailsCommand;
   private Command deleteChatCommand;
   private Command messageCommand;
   private Command contactInfoCommand;
   private Command enableCommand;
   private Command disableCommand;
   private Command blockCommand;
   private Command unblockCommand;
   private Command renameCommand;
   private Command removeContactCommand;
   private Command settingsCommand;
   private Command acceptCommand;
   private Command declineCommand;
   private Command moodCommand;
   private Command statusMessageCommand;
   /**
    * Set to 0 by show, to 1 when sendCommand starts a send, and to 2 once logout is scheduled.
    */
   private int pendingAction;
   /**
    * Id saved when a delete confirmation opens, read back by onResult for results 667 and 673.
    */
   private String pendingName;
   private int removedCount;
   /**
    * Starts true, so the first show fills the recent section; markDirty sets it and show clears it
    * under the same monitor.
    */
   private boolean reloadNeeded = true;

   /**
    * The constructor does not call reload; the recent section stays empty until the first show,
    * because reloadNeeded starts true. Item commands come from itemCommand and screen-wide ones
    * from createCommand plus addCommand. Commands skipped in simple mode, or when flag 119 is set,
    * stay null.
    */
   public ContactListScreen(MainController appMain, SelectionListener parent) {
      super(appMain, parent);
      this.pendingAction = 0;
      this.removedCount = 0;
      this.menu = new Menu(this);
      this.menu.wrapAround = false;
      this.menu.showIcons = true;
      // When the header image is missing, the width falls back to 32 pixels so headerText can
      // still size the label.
      Image icon = AppResources.getImage(this.iconFor(0));
      int width;
      if(icon != null) {
         width = icon.getWidth();
      } else {
         width = 32;
      }

      // The header row is the menu line height plus 20 pixels tall.
      this.headerField = InputField.create(this.menu, "", this.iconFor(0), this.menu.getLineHeight() + 20);
      String headerText = headerText(width);
      boolean presence = Prefs.isPresenceMode();
      this.headerField.setText(headerText, presence);
      this.menu.append(this.headerField);
      // This title carries no count yet; reload rewrites it with the number of entries shown.
      this.contactsField = FormItem.createGroup(this.menu, LocaleStrings.getString(1031), 34078720, 34144256, "0", true, true);
      String cont = LocaleStrings.getString(119);
      // Created now but appended only after the group sections, so it appears below them.
      this.groupsField = FormItem.createGroup(this.menu, LocaleStrings.getFormattedString(1033, new String[]{cont}), 34078720, 34144256, "0", false, true);
      this.menu.append(this.contactsField);
      this.groupsCount = 0;
      String profileOff = appMain.session.getExcludedGroup();
      // The excluded group is dropped from the list, so it gets no section and indexOfGroup
      // returns -1 for it.
      String[] roster = AppResources.without(appMain.session.roster.getGroups(), profileOff);
      this.groupFields = new FormItem[roster.length];
      this.groupCounts = new int[roster.length];

      for(int grpName = 0; grpName < roster.length; ++grpName) {
         String group = roster[grpName];
         String title = LocaleStrings.getFormattedString(1032, new String[]{LocaleStrings.getString(119)});
         FormItem groupField = FormItem.createGroup(this.menu, title, 34078720, 34144256, "0", true, true);
         groupField.id = group;
         this.groupCounts[grpName] = 0;
         this.groupFields[grpName] = groupField;
         this.menu.append(groupField);
         // The section must already be in groupFields (stored just above) so that indexOfGroup
         // inside refreshGroup can find it; refreshGroup then adds the members and sets the
         // counted title.
         this.refreshGroup(group);
      }

      this.menu.append(this.groupsField);
      this.loadGroupless();
      // Runs after groupsField is appended, so a pending-id section created here lands last in the
      // menu.
      this.updateUngrouped();
      // reloadGroups calls updateUngrouped again and fills the pending section only if it exists.
      this.reloadGroups();
      this.okCommand = this.menu.itemCommand(45);
      this.messageCommand = this.menu.itemCommand(1016);
      this.contactInfoCommand = this.menu.itemCommand(1027);
      this.deleteChatCommand = this.menu.itemCommand(1075);
      // In simple mode these stay null; getCommands only offers enable or disable outside simple
      // mode.
      if(!Prefs.isSimpleMode()) {
         this.enableCommand = this.menu.itemCommand(31);
         this.disableCommand = this.menu.itemCommand(27);
      }

      this.blockCommand = this.menu.itemCommand(1026);
      this.unblockCommand = this.menu.itemCommand(1050);
      // The same flag is checked in getCommands before renameCommand is offered, so a null command
      // is never listed in that path.
      if(!Prefs.getFlag((short)119)) {
         this.renameCommand = this.menu.itemCommand(29);
      }

      this.removeContactCommand = this.menu.itemCommand(1015);
      this.myStatusCommand = this.menu.addCommand(this.menu.createCommand(1037));
      this.addCommand = this.menu.addCommand(this.menu.createCommand(1000));
      this.selectorCommand = this.menu.addCommand(this.menu.createCommand(102));
      if(!Prefs.isSimpleMode()) {
         this.moodCommand = this.menu.addCommand(this.menu.createCommand(112));
      }

      if(!Prefs.isSimpleMode()) {
         this.statusMessageCommand = this.menu.addCommand(this.menu.createCommand(113));
      }

      if(!Prefs.isSimpleMode()) {
         this.chatCommand = this.menu.addCommand(this.menu.createCommand(23));
         this.deleteGroupChatCommand = this.menu.itemCommand(109);
      }

      this.settingsCommand = this.menu.addCommand(this.menu.createCommand(1081));
      this.disconnectCommand = this.menu.createScreenCommand(1029);
      this.menu.addCommand(this.disconnectCommand);
      // Select is the default command; handleCommand sends it to handleListCommand, or to the
      // header branch when the header is focused.
      this.menu.setDefaultCommand(Menu.selectCommand);
      this.maxShown = Prefs.recentLimits[Prefs.getInt((short)106)];
      PageStore.register(PageStore.restore(null));
   }

   /**
    * Computes the header label so it fits the screen width. err reserves room for the icon
    * Globals.iconIds[1] plus 6 pixels when setting 129 is above zero and that id is not -1.
    * Example: screen 240, header icon 32 and that icon 16 give err 22 and 186 pixels for the
    * label, minus the status label's width in presence mode. Presence mode appends the status
    * label for state setting 7 after the formatted own id. Gateway mode formats the account name.
    * Any other mode formats setting 101.
    */
   public static final String headerText(int iconWidth) {
      int err = 0;
      int cst = Prefs.getInt((short)129);
      if(cst > 0 && Globals.iconIds[1] != -1) {
         err = 6;
         err = err + AppResources.getImage(Globals.iconIds[1]).getWidth();
      }

      Font f = Prefs.getHeaderFont();
      int padding = iconWidth;
      int availableWidth;
      if(Prefs.isPresenceMode()) {
         int which = Prefs.getInt((short)7);
         String split = Globals.statusLabel(which);
         int labelWidth = f.stringWidth(split);
         availableWidth = Navigator.getScreenWidth() - padding - labelWidth - err;
         return FormScreen.formatLabel(1038, Prefs.getString((short)101), availableWidth, f) + split;
      } else if(Prefs.isGatewayMode()) {
         availableWidth = Navigator.getScreenWidth() - padding - err;
         return FormScreen.formatLabel(1038, AppResources.getAccountName(), availableWidth, f);
      } else {
         availableWidth = Navigator.getScreenWidth() - padding - err;
         return FormScreen.formatLabel(1038, Prefs.getString((short)101), availableWidth, f);
      }
   }

   /**
    * Removes the entry with this id from every section that holds it, not just one. findField is
    * called again after each removal, so a contact listed in several groups is taken out of each
    * in turn. Every removal decrements the count of the section it came from and rewrites that
    * section's title.
    */
   public final void removeGroup(String name) {
      for(FormItem field = this.findField(name); field != null; field = this.findField(name)) {
         field.removeChild(field.findChild(name));
         if(field == this.groupsField) {
            field.setTitle(LocaleStrings.getFormattedString(1033, new String[]{Integer.toString(--this.groupsCount)}));
         } else if(field == this.ungroupedField) {
            this.ungroupedField.setTitle(LocaleStrings.getFormattedString(1034, new String[]{Integer.toString(--this.ungroupedCount)}));
         } else {
            int index = this.indexOfGroup(field.id);
            field.setTitle(LocaleStrings.getFormattedString(1032, new String[]{Integer.toString(--this.groupCounts[index])}));
         }
      }
   }

   /**
    * Places or moves one contact's entry for one group. findIn finds where it sits now: the
    * group's own section first, then groupsField, then ungroupedField. The target is
    * ungroupedField when pending, the group section when online, and groupsField otherwise. An
    * entry already in its target is only re-sorted; otherwise it is moved and both counts change.
    */
   private void addContact(String name, String group) {
      if(group != null && name != null) {
         // The excluded group and unknown groups have no field and give -1 here; the entry is
         // then left as it is.
         int z = this.indexOfGroup(group);
         if(z < 0) {
            return;
         }

         FormItem ff = this.groupFields[z];
         FormItem f = this.findIn(name, ff);
         String title = null;
         // Ids no longer in the roster are ignored, even if an entry for them still sits in a
         // section.
         int i = this.app.session.roster.indexOf(name);
         if(i < 0) {
            return;
         }

         title = this.app.session.roster.getName(i);
         // An empty roster name falls back to Prefs.defaultNickname of the id.
         if(AppResources.isEmpty(title)) {
            title = Prefs.defaultNickname(name);
         }

         boolean p = this.app.session.roster.isOnline(name);
         boolean sp = this.app.session.roster.isPending(name);
         String sub = this.describe(name, title, p);
         FormItem supCache = null;
         int gc;
         // An existing entry is reused and gets a new icon and title. A new entry gets its id set
         // to the contact id so findChild can locate it later.
         if(f != null) {
            supCache = f.findChild(name);
            gc = this.app.session.roster.getIcon(name);
            supCache.setIcon(gc);
            supCache.setTitle(title);
         } else {
            gc = this.app.session.roster.getIcon(name);
            supCache = FormItem.createEntry(this.menu, title, gc, sub);
            supCache.id = name;
         }

         // Only online, non-pending contacts show an unread badge; -1 is passed in all other
         // cases.
         if(p && !sp) {
            supCache.setBadge(this.app.session.roster.getUnreadCount(name));
         } else {
            supCache.setBadge(-1);
         }

         // The test checks whether f is already the target section; f == ff matches only an
         // online, non-pending contact. Example: an online contact found in its own group section
         // is updated in place. An offline one found there falls to the else branch and moves to
         // groupsField.
         if(f != null && (sp && f == this.ungroupedField || !sp && p && f == ff || !sp && !p && f == this.groupsField)) {
            f.updateChild(supCache, sub);
         } else {
            if(f != null) {
               f.removeChild(supCache);
               // The entry takes the new sort key before it is added elsewhere, so it sorts by its
               // current state in the target section.
               supCache.sortKey = sub;
               if(f == this.ungroupedField) {
                  --this.ungroupedCount;
                  this.ungroupedField.setTitle(LocaleStrings.getFormattedString(1034, new String[]{Integer.toString(this.ungroupedCount)}));
                  // updateUngrouped removes the pending section only when the roster returns null
                  // for pending ids.
                  this.updateUngrouped();
               } else if(f == this.groupsField) {
                  --this.groupsCount;
                  this.groupsField.setTitle(LocaleStrings.getFormattedString(1033, new String[]{Integer.toString(this.groupsCount)}));
               } else {
                  --this.groupCounts[z];
                  ff.setTitle(LocaleStrings.getFormattedString(1032, new String[]{Integer.toString(this.groupCounts[z])}));
               }
            }

            if(sp) {
               // Called first because ungroupedField may still be null; it creates the section
               // when the roster reports pending ids.
               this.updateUngrouped();
               this.ungroupedField.addChild(supCache);
               ++this.ungroupedCount;
               this.ungroupedField.setTitle(LocaleStrings.getFormattedString(1034, new String[]{Integer.toString(this.ungroupedCount)}));
            } else if(p) {
               ff.addChild(supCache);
               ++this.groupCounts[z];
               ff.setTitle(LocaleStrings.getFormattedString(1032, new String[]{Integer.toString(this.groupCounts[z])}));
            } else {
               this.groupsField.addChild(supCache);
               ++this.groupsCount;
               this.groupsField.setTitle(LocaleStrings.getFormattedString(1033, new String[]{Integer.toString(this.groupsCount)}));
            }
         }

      }
   }

   /**
    * A null group applies the change to each group the roster lists for the id. Each call places
    * the entry relative to that group's own section.
    */
   public final void setValue(String name, String group) {
      if(group == null) {
         String[] groups = this.app.session.roster.getGroupsOf(name);

         for(int i = 0; i < groups.length; ++i) {
            this.addContact(name, groups[i]);
         }
      } else {
         this.addContact(name, group);
      }

   }

   /**
    * Linear search by section id; -1 for the excluded group or any group that has no section, and
    * callers then return.
    */
   private int indexOfGroup(String group) {
      for(int i = 0; i < this.groupFields.length; ++i) {
         if(this.groupFields[i].id.equals(group)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first section holding the id, checking group sections in order, then groupsField,
    * then ungroupedField; null when none holds it.
    */
   private FormItem findField(String name) {
      for(int i = 0; i < this.groupFields.length; ++i) {
         if(this.groupFields[i].findChild(name) != null) {
            return this.groupFields[i];
         }
      }

      if(this.groupsField.findChild(name) != null) {
         return this.groupsField;
      } else {
         return this.ungroupedField != null && this.ungroupedField.findChild(name) != null?this.ungroupedField:null;
      }
   }

   /**
    * Unlike findField, this only looks at the given group's section before the shared ones, so an
    * entry in another group's section is not seen.
    */
   private FormItem findIn(String name, FormItem ff) {
      if(ff.findChild(name) != null) {
         return ff;
      } else if(this.groupsField.findChild(name) != null) {
         return this.groupsField;
      } else {
         return this.ungroupedField != null && this.ungroupedField.findChild(name) != null?this.ungroupedField:null;
      }
   }

   /**
    * Synchronized with the block in show, so a call made while reload runs waits and its flag
    * survives for the next show.
    */
   public final synchronized void markDirty() {
      this.reloadNeeded = true;
   }

   /**
    * Rebuilds the recent section from PageStore.getRecentIds, cut to maxShown entries. The display
    * name goes through these steps in turn: the roster nickname of the bare id. If that is empty
    * and the id has no "/", Prefs.toBaseId. For ids starting with "?" or ":", the bare id. If the
    * name is still empty or a "/" sits at index 2 or later, GroupScreen.extractName. Each entry's
    * sort key is its timestamp written as a decimal string.
    */
   public final void reload() {
      String[] jIds = PageStore.getRecentIds();
      // Example: 12 recent ids with maxShown 10 give 10 entries, and the title shows 10.
      int max = jIds.length < this.maxShown?jIds.length:this.maxShown;
      this.shownCount = max;
      FormItem[] selected = new FormItem[max];
      // The selected id is read before clear so the same conversation can be reselected after the
      // rebuild.
      String prev = this.contactsField.getSelectedId();
      FormItem previous = null;

      for(int i = 0; i < max; ++i) {
         String e = jIds[i];
         long t = PageStore.store.getTimestamp(e);
         String name = this.app.session.roster.getNickname(PageStore.getBareId(e));
         if(AppResources.isEmpty(name) && e.indexOf("/") == -1) {
            name = Prefs.toBaseId(e);
         }

         if(e.startsWith("?") || e.startsWith(":")) {
            name = PageStore.getBareId(e);
         }

         if(AppResources.isEmpty(name) || e.indexOf("/") > 1) {
            name = GroupScreen.extractName(PageStore.getBareId(e));
         }

         selected[i] = FormItem.createEntry(this.menu, name, PageStore.getIcon(e), "" + t);
         selected[i].id = e;
         if(e.equals(prev)) {
            previous = selected[i];
         }
      }

      // The old entries are dropped and the new ones added in one call, so the section is never
      // left half rebuilt.
      this.contactsField.clear();
      this.contactsField.addChildren(selected);
      if(previous != null) {
         this.contactsField.select(previous);
      }

      // The title count and shownCount both start from max; removeContact lowers them from there.
      this.contactsField.setTitle(LocaleStrings.getFormattedString(1031, new String[]{Integer.toString(max)}));
   }

   public final boolean isVisible() {
      return this.menu != null && Navigator.isShown(this.menu);
   }

   public final boolean isBusy() {
      return this.menu != null && this.menu.isBusy()?true:false;
   }

   /**
    * pendingAction returns to 0 on every show. The flag is read outside the lock and cleared
    * inside it after reload finishes.
    */
   public final void show() {
      this.pendingAction = 0;
      if(this.reloadNeeded) {
         synchronized(this) {
            this.reload();
            this.reloadNeeded = false;
         }
      }

      this.current = this.menu;
      // current is set to the menu before the session is resumed.
      this.app.session.onResume();
   }

   private String describeFor(String name, String title) {
      boolean p = this.app.session.roster.isOnline(name);
      return this.describe(name, title, p);
   }

   // sort key: priority digit, a space, then the lower-cased title
   private String describe(String name, String title, boolean p) {
      boolean sp = this.app.session.roster.isPending(name);
      int pri = 1;
      if(p) {
         pri = 0;
      }

      if(sp) {
         pri = 2;
      }

      return new StringBuffer().append(pri).append(" ").append(title.toLowerCase()).toString();
   }

   /**
    * Adds an entry for each member that the roster reports for the group as roster indices, each
    * with its unread badge. The section is not cleared first. The count grows by what addChildren
    * returns, and the title is rewritten even when the group is empty.
    */
   public final void refreshGroup(String group) {
      int z = this.indexOfGroup(group);
      if(z < 0) {
         return;
      }

      FormItem ff = this.groupFields[z];
      Vector roster = new Vector();
      this.app.session.roster.collectGroupMembers(group, roster);
      FormItem[] valsA = new FormItem[roster.size()];

      for(int snd = 0; snd != roster.size(); ++snd) {
         int svc = ((Integer)roster.elementAt(snd)).intValue();
         String jid = this.app.session.roster.getJid(svc);
         String title = this.app.session.roster.getName(svc);
         valsA[snd] = FormItem.createEntry(this.menu, title, this.app.session.roster.getIcon(jid), this.describeFor(jid, title));
         valsA[snd].id = jid;
         int pendCount = this.app.session.roster.getUnreadCount(jid);
         valsA[snd].setBadge(pendCount);
      }

      this.groupCounts[z] += ff.addChildren(valsA);
      ff.setTitle(LocaleStrings.getFormattedString(1032, new String[]{Integer.toString(this.groupCounts[z])}));
   }

   /**
    * Same pattern as refreshGroup, but fills groupsField from collectUngrouped and sets no badges.
    */
   public final void loadGroupless() {
      Vector roster = new Vector();
      this.app.session.roster.collectUngrouped(roster);
      FormItem[] valsA = new FormItem[roster.size()];

      for(int snd = 0; snd != roster.size(); ++snd) {
         int svc = ((Integer)roster.elementAt(snd)).intValue();
         String jid = this.app.session.roster.getJid(svc);
         String title = this.app.session.roster.getName(svc);
         valsA[snd] = FormItem.createEntry(this.menu, title, this.app.session.roster.getIcon(jid), this.describeFor(jid, title));
         valsA[snd].id = jid;
      }

      this.groupsCount += this.groupsField.addChildren(valsA);
      this.groupsField.setTitle(LocaleStrings.getFormattedString(1033, new String[]{Integer.toString(this.groupsCount)}));
   }

   /**
    * Creates the pending section when the roster has pending ids and none exists yet; it is
    * appended at the end of the menu with a count of 0. It is removed only when getPendingJids
    * returns null; an empty array leaves it in place.
    */
   public final void updateUngrouped() {
      if(this.app.session.roster != null) {
         String[] unrecognized = this.app.session.roster.getPendingJids();
         if(unrecognized != null && unrecognized.length > 0 && this.ungroupedField == null) {
            String panelLabel = LocaleStrings.getFormattedString(1034, new String[]{"0"});
            this.ungroupedField = FormItem.createGroup(this.menu, panelLabel, 34078720, 34144256, "0", true, true);
            this.menu.append(this.ungroupedField);
         }

         if(this.ungroupedField != null && unrecognized == null) {
            this.menu.remove(this.ungroupedField);
            this.ungroupedField = null;
         }

      }
   }

   /**
    * Adds one entry per pending id, titled by roster nickname, without clearing the section first.
    * Nothing is added if ungroupedField is still null after updateUngrouped.
    */
   public final void reloadGroups() {
      String[] groupless = this.app.session.roster.getPendingJids();
      if(groupless != null) {
         this.updateUngrouped();
         FormItem[] valsA = new FormItem[groupless.length];

         for(int snd = 0; snd != groupless.length; ++snd) {
            String jid = groupless[snd];
            String title = this.app.session.roster.getNickname(jid);
            valsA[snd] = FormItem.createEntry(this.menu, title, this.app.session.roster.getIcon(jid), this.describeFor(jid, title));
            valsA[snd].id = jid;
         }

         if(this.ungroupedField != null) {
            this.ungroupedCount += this.ungroupedField.addChildren(valsA);
            this.ungroupedField.setTitle(LocaleStrings.getFormattedString(1034, new String[]{Integer.toString(this.ungroupedCount)}));
         }
      }

   }

   /**
    * Maps a state value to a header image id; values 0 to 3 are mapped, state 2 depends on gateway
    * mode, and any other value gives -1.
    */
   private int iconFor(int val) {
      int r = -1;
      if(val == 0) {
         r = 4357;
      } else if(val == 1) {
         r = 4361;
      } else if(val == 2) {
         if(Prefs.isGatewayMode()) {
            r = 4361;
         } else {
            r = 4365;
         }
      } else if(val == 3) {
         r = 4361;
      }
      return r;

   }

   /**
    * The header icon and text follow the saved state in setting 7; the image width, or 32 if the
    * image is missing, is passed to headerText.
    */
   public final void refreshHeader() {
      int state = Prefs.getInt((short)7);
      int cached = this.iconFor(state);
      Image img = AppResources.getImage(cached);
      int width;
      if(img != null) {
         width = img.getWidth();
      } else {
         width = 32;
      }

      this.headerField.icon = cached;
      String headerText = headerText(width);
      boolean presence = Prefs.isPresenceMode();
      this.headerField.setText(headerText, presence);
      this.applyState(state);
   }

   /**
    * For states 0, 1 and 2 this reloads Prefs; other states do nothing.
    */
   public final void applyState(int stateId) {
      int provided = -1;
      switch(stateId) {
         case 0:
            provided = 0;
            break;
         case 1:
            provided = 1;
            break;
         case 2:
            provided = 2;
      }

      if(provided != -1) {
         Prefs.load();
         Prefs.getInt((short)106);
      }

   }

   /**
    * Chooses commands for the focused section and its selected id. A null item or the header gives
    * null. In the recent section, an empty selection also gives null. Other sections give an empty
    * array for an empty selection.
    */
   public final Command[] getCommands(Selectable fi, Menu plist) {
      if(fi == null) {
         return null;
      } else {
         if(fi == this.headerField) {
            return null;
         } else {
            // The cast relies on every remaining selectable being a FormItem.
            String e3 = ((FormItem)fi).getSelectedId();
            // When setting 106 is 3, roster contacts get no block or unblock command, both in the
            // recent list and in the group fields.
            int x = Prefs.getInt((short)106);
            Command action = this.blockCommand;
            // Pending ids get unblock instead of block.
            if(e3.length() > 0 && this.app.session.roster.isPending(e3)) {
               action = this.unblockCommand;
            }

            boolean sm = Prefs.isSimpleMode();
            // Recent section: when setting 106 is 3, a roster contact gets ok, info and delete
            // chat. An id with "/" gets ok and delete group chat. Anything else gets ok, info,
            // delete chat and block or unblock.
            if(fi == this.contactsField) {
               if(e3.length() > 0) {
                  if(3 == x && this.app.session.roster.contains(e3)) {
                     return new Command[]{this.okCommand, this.contactInfoCommand, this.deleteChatCommand};
                  } else {
                     return e3.indexOf("/") != -1?new Command[]{this.okCommand, this.deleteGroupChatCommand}:new Command[]{this.okCommand, this.contactInfoCommand, this.deleteChatCommand, action};
                  }
               } else {
                  return null;
               }
            } else {
               Vector coms = new Vector();
               if(e3.length() > 0) {
                  // Outside simple mode message is always offered. In simple mode it is offered
                  // only outside groupsField, for an id other than setting 101, and one that is
                  // not pending.
                  if(!sm || fi != this.groupsField && e3.compareTo(Prefs.getString((short)101)) != 0 && !this.app.session.roster.isPending(e3)) {
                     coms.addElement(this.messageCommand);
                  }

                  coms.addElement(this.contactInfoCommand);
                  boolean sup = this.app.session.roster.contains(e3);
                  if(3 != x || !sup) {
                     coms.addElement(action);
                  }

                  coms.addElement(this.removeContactCommand);
                  if(!Prefs.getFlag((short)119)) {
                     coms.addElement(this.renameCommand);
                  }

                  // Outside simple mode and the pending section, an enabled contact gets disable.
                  // Enable is offered only for a roster contact that canEnable allows and whose
                  // isa test is false.
                  if(!sm && (fi != this.contactsField && fi != this.ungroupedField)) {
                     if(this.app.session.roster.isEnabled(e3)) {
                        coms.addElement(this.disableCommand);
                     } else {
                        boolean isa = "AVAILABLE" == this.app.session.roster.getStatus(e3);
                        boolean intro = this.app.session.roster.canEnable(e3);
                        if(sup && !isa && intro) {
                           coms.addElement(this.enableCommand);
                        }
                     }
                  }

                  Command[] r = new Command[coms.size()];
                  coms.copyInto(r);
                  return r;
               } else {
                  return new Command[0];
               }
            }
         }
      }
   }

   /**
    * The idle timer is reset before any command runs. Screen-wide commands are matched first; the
    * rest fall through to the selected entry. Dialogs opened here report back through onResult
    * with the id passed to them.
    */
   public final void handleCommand(Command command, Selectable r, Menu plist) {
      this.app.resetIdle();

      try {
         if(command == Menu.EXIT) {
            this.display();
         } else {
            FormScreen e;
            if(command == this.disconnectCommand) {
               e = new FormScreen(this.app, this);
               // Disconnect confirmation; a yes answer arrives in onResult as result 668 and
               // schedules logout.
               e.openMessageForm(null, LocaleStrings.getString(1019), false, LocaleStrings.getString(44), 668, false);
               e.display();
            } else if(command == Menu.backCommand) {
               this.display();
            } else if(command == this.helpCommand) {
               e = new FormScreen(this.app, this);
               e.openMessageForm(null, LocaleStrings.getString(1030), false, null, 0, false);
               e.display();
            } else if(command == this.moodCommand) {
               e = new FormScreen(this.app, this);
               String prompt = LocaleStrings.getString(112);
               int[] vals = Globals.iconIds;
               int selected = 0;
               String[] moods = AppResources.splitLines(LocaleStrings.getString(1088));
               // Mood picker: labels are the lines of string 1088, icons come from
               // Globals.iconIds, and the choice comes back as result 670.
               e.openOptionList(prompt, moods, vals, selected, false, 670, true, (short)-1);
               e.display();
            } else if(command == this.statusMessageCommand) {
               e = new FormScreen(this.app, this);
               // Status message input pre-filled with setting 130; the text comes back as result
               // 671.
               e.openTextInputWithLabel(LocaleStrings.getString(113), "", Prefs.getString((short)130), LocaleStrings.getString(44), 4, 128, false, null, 671, false, true);
               e.display();
            } else if(command == this.chatCommand) {
               new GroupScreen(this.app, this, null, null).showSelector("");
            } else if(command == this.settingsCommand) {
               Navigator.show(MainController.buildAboutForm(this, true, true));
            } else {
               // The id of the passed item, or "" without one, serves as the group for add and for
               // a gateway-less accept.
               String name = "";
               if(r != null) {
                  name = r.id;
               }

               Page e1 = null;
               if(command == this.myStatusCommand) {
                  e1 = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_SETTINGS, "", "", "");
               } else if(command == this.selectorCommand) {
                  e1 = new Selector(this.app, this);
               } else if(command == this.addCommand) {
                  String jid = "";
                  // The add form is pre-filled from the recent-section selection, unless that id
                  // is already in the roster or contains a slash.
                  if(this.menu.focused == this.contactsField) {
                     jid = ((FormItem)this.menu.focused).getSelectedId();
                     if(this.app.session.roster.indexOf(jid) != -1) {
                        jid = "";
                     } else if(GroupScreen.containsSlash(jid)) {
                        jid = "";
                     }
                  }

                  e1 = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_ADD, jid, "", name);
               } else {
                  if(command == this.sendCommand) {
                     this.pendingAction = 1;
                     // Sends using all roster groups, then covers this screen with a labeled form
                     // that has a cancel command.
                     this.app.session.sendWithList("", this.app.session.roster.getGroups(), this, this.pendingAction, true);
                     this.display();
                     Menu progress = FormScreen.createLabeledForm(null, LocaleStrings.getString(1023), new Command(LocaleStrings.getString(42), Command.CANCEL, 1), this);
                     Navigator.show(progress);
                     return;
                  }

                  // acceptCommand, and declineCommand while the header is not focused, go to the
                  // invitation branch below. With the header focused, select and OK open a blank
                  // new-contact form.
                  if(command != this.acceptCommand && (command != this.declineCommand || this.isHeaderFocused())) {
                     if(this.isHeaderFocused()) {
                        if(command == Menu.okCommand || command == Menu.selectCommand || command == List.SELECT_COMMAND) {
                           // Opens the same ContactScreen action that myStatusCommand opens.
                           e1 = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_SETTINGS, "", "", "");
                        }
                     } else {
                        Selectable focused = this.menu.focused;
                        String jid;
                        // A non-empty selection goes to handleListCommand; the screen is
                        // redisplayed only when nothing was handled and the command was not
                        // details. Both cases return so the display at the end does not run again.
                        if(focused != null && (jid = ((FormItem)focused).getSelectedId()).length() > 0) {
                           if(!this.handleListCommand(command, jid, name) && command != this.detailsCommand) {
                              this.display();
                           }
                           return;
                        }
                     }
                  } else {
                     String jid = "";
                     FormItem gf = (FormItem)this.menu.focused;
                     jid = gf.getSelectedId();
                     if(gf != null && jid.length() > 0) {
                        String bareId = PageStore.getBareId(jid);
                        // The entry leaves the page store and the recent section is flagged for
                        // rebuild. In presence or gateway mode, accepting an id not in the roster
                        // opens an add form behind a progress form and sends addNickname. Gateway
                        // mode uses the first roster group as the group.
                        PageStore.remove(jid);
                        this.markDirty();
                        if((Prefs.isPresenceMode() || Prefs.isGatewayMode()) && command == this.acceptCommand && !this.app.session.roster.contains(bareId)) {
                           String gw = name;
                           if(Prefs.isGatewayMode()) {
                              gw = this.app.session.roster.getGroups()[0];
                           }

                           ContactScreen p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_ADD, Prefs.toBaseId(bareId), "", gw);
                           Menu m1 = FormScreen.createLabeledForm(null, LocaleStrings.getString(1035), null, p);
                           Navigator.show(m1);
                           this.app.session.addNickname(gw, "", Prefs.toBaseId(bareId), p, 0, true);
                           return;
                        }
                     }
                  }
               }

               // With no page chosen, this screen is shown again.
               if(e1 != null) {
                  e1.display();
               } else {
                  this.display();
               }
            }
         }
      } catch (Exception ignored) {
         // a failing command is dropped silently
      }

   }

   /**
    * Returns true when it showed a page or dispatched a task; false lets handleCommand redisplay
    * this screen. An empty group falls back to the first group the roster lists for the id.
    */
   private boolean handleListCommand(Command cmd, String jid, String group) {
      Page p = null;
      String nick = this.app.session.roster.getNickname(jid);
      if(AppResources.isEmpty(group)) {
         String[] plist = this.app.session.roster.getGroupsOf(jid);
         if(plist != null && plist.length > 0) {
            group = plist[0];
         }
      }

      if(cmd == this.messageCommand || cmd == this.okCommand || cmd == List.SELECT_COMMAND || cmd == Menu.selectCommand) {
         // Accept and decline are created on first use only, then reused; the conference name is
         // truncated to the screen width minus 12 pixels.
         if(PageStore.isInvitation(jid)) {
            if(this.acceptCommand == null) {
               this.acceptCommand = this.menu.createScreenCommand(55);
               this.declineCommand = this.menu.createCommand(54);
            }

            Font font = Prefs.getListFont();
            String conference = PageStore.getBareId(jid);
            if(font.stringWidth(conference) > Navigator.getScreenWidth() - 12) {
               conference = Menu.truncate(font, conference, Navigator.getScreenWidth() - 12);
            }

            Menu title1 = FormScreen.createDualCommandForm(LocaleStrings.getString(26), LocaleStrings.getFormattedString(1036, new String[]{conference}), this.acceptCommand, this.declineCommand, this);
            Navigator.show(title1);
            return true;
         }

         // Jump entries open a GroupScreen on their bare id instead of a chat.
         if(PageStore.isJumpEntry(jid)) {
            String bareId = PageStore.getBareId(jid);
            new GroupScreen(this.app, this, bareId, bareId).display();
            return true;
         }

         Selectable focused = this.menu.focused;
         // In simple mode, a chat opens from the recent section or via ok when the id is pending,
         // or is an offline roster contact.
         if(Prefs.isSimpleMode() && (focused == this.contactsField || cmd == this.okCommand) && (this.app.session.roster.isPending(jid) || !this.app.session.roster.isOnline(jid) && this.app.session.roster.contains(jid))) {
            MobileClient.controller.dispatch(TaskFactory.argsForOpen(jid, nick, false, TaskFactory.argsForClose()));
            return true;
         }

         // Otherwise, outside simple mode a chat always opens. In simple mode it opens only
         // outside groupsField and for an id other than setting 101.
         if(!Prefs.isSimpleMode() || focused != this.groupsField && ((FormItem)focused).getSelectedId().compareTo(Prefs.getString((short)101)) != 0 && (focused != this.groupsField || !this.app.session.roster.isPending(jid))) {
            MobileClient.controller.dispatch(TaskFactory.argsForOpen(jid, nick, false, TaskFactory.argsForClose()));
            return true;
         }
      } else {
         if(cmd == this.detailsCommand) {
            // Shows an error when Selector's count does not exceed the stored message count, or
            // when no messages are stored. It then returns false.
            boolean hasRoom = Selector.instance.count() > PageStore.countMessages(jid);
            if(!hasRoom) {
               FormScreen.showTimedMessage(null, LocaleStrings.getString(1080), AlertType.ERROR, -2, this);
            } else if(PageStore.getMessages(jid).length < 1) {
               FormScreen.showTimedMessage(null, LocaleStrings.getString(11), AlertType.ERROR, -2, this);
            }
         } else {
            if(cmd == this.deleteGroupChatCommand) {
               // Both delete confirmations store the id in pendingName; the yes answer returns as
               // 673 for group chats and 667 for chats.
               FormScreen dlg2 = new FormScreen(this.app, this);
               dlg2.openMessageForm(null, LocaleStrings.getFormattedString(110, new String[]{jid}), false, LocaleStrings.getString(44), 673, false);
               this.pendingName = jid;
               dlg2.display();
               return true;
            }

            if(cmd == this.deleteChatCommand) {
               FormScreen dlg2 = new FormScreen(this.app, this);
               dlg2.openMessageForm(null, LocaleStrings.getString(1076), false, LocaleStrings.getString(44), 667, false);
               this.pendingName = jid;
               dlg2.display();
               return true;
            }

            if(cmd == this.contactInfoCommand) {
               ContactScreen p2 = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_INFO, jid, "", group);
               p2.display();
               return true;
            }

            if(cmd == this.enableCommand || cmd == this.disableCommand) {
               boolean main = cmd == this.enableCommand;
               // After the roster change and the alert, setValue places the entry again so its
               // section and sort key match the new state.
               this.app.session.roster.setEnabled(jid, main);
               String name;
               if(main) {
                  name = LocaleStrings.getFormattedString(1, (String[])null);
               } else {
                  name = LocaleStrings.getFormattedString(0, (String[])null);
               }

               FormScreen.showAlert(name, AlertType.CONFIRMATION, this);
               this.setValue(jid, group);
               return true;
            }

            if(cmd == this.blockCommand) {
               p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_BLOCK, jid, nick, group);
            } else if(cmd == this.unblockCommand) {
               p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_UNBLOCK, jid, nick, group);
            } else if(cmd == this.removeContactCommand) {
               p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_REMOVE, jid, nick, group);
            } else if(cmd == this.renameCommand) {
               p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_EDIT_NICKNAME, jid, nick, group);
            } else if(cmd == this.acceptCommand || cmd == this.declineCommand) {
               String bareId = PageStore.getBareId(jid);
               PageStore.remove(jid);
               this.markDirty();
               // Same accept logic as in handleCommand, but the add form opens directly with the
               // stored id as both address and name.
               if((Prefs.isGatewayMode() || Prefs.isPresenceMode()) && cmd == this.acceptCommand && !this.app.session.roster.contains(bareId)) {
                  String name2 = Prefs.toBaseId(bareId);
                  p = new ContactScreen(this.app, this, (short)ContactScreen.ACTION_ADD, name2, name2, group);
               } else {
                  this.display();
                  return true;
               }
            }
         }

         if(p != null) {
            p.display();
            return true;
         }
      }

      return false;
   }

   /**
    * Jump entries are removed through GroupScreen and other ids through PageStore; either way the
    * recent entry then goes.
    */
   public final void forgetContact(String jid) {
      if(PageStore.isJumpEntry(jid)) {
         GroupScreen.removeGroup(jid);
      } else {
         PageStore.remove(jid);
      }

      this.removeContact(jid);
   }

   /**
    * Only the recent section is touched; the count and title change only when the entry was there.
    */
   public final void removeContact(String jid) {
      FormItem ff = this.contactsField.findChild(jid);
      if(ff != null) {
         --this.shownCount;
         String shownStr = Integer.toString(this.shownCount);
         this.contactsField.removeChild(ff);
         this.contactsField.setTitle(LocaleStrings.getFormattedString(1031, new String[]{shownStr}));
      }
   }

   /**
    * commandId is the id the dialog was opened with and selects the action. For result 0, a yes
    * answer with the user's own address shows a notice instead of opening a chat with it.
    */
   public final void onResult(String value, int dlgRet, int commandId, boolean res) {
      String conf;
      if(commandId == 0) {
         if(res) {
            conf = Prefs.normalizeAddress(value);
            if(conf.compareTo(Prefs.getString((short)101)) == 0) {
               Menu notice = FormScreen.createCommandForm(LocaleStrings.getString(92), LocaleStrings.getString(94), Menu.okCommand, this);
               Navigator.show(notice);
            } else {
               MobileClient.controller.dispatch(TaskFactory.argsForOpen(conf, conf, false, TaskFactory.argsForClose()));
            }
         } else {
            this.display();
         }
      } else {
         // dlgRet indexes Prefs.getFilterIds. Example: if that gives 2 and setting 116 is not 10,
         // status is "NOT_AVAILABLE". With setting 116 at 10, status is "" and the custom message
         // from Prefs.getStatusMessage is sent.
         if(commandId == 666) {
            if(res && value != null) {
               int statusMode = Prefs.getInt((short)116);
               String[] states = new String[]{"AVAILABLE", "DISCREET", "NOT_AVAILABLE"};
               String customMessage = "";
               int[] statusIds = Prefs.getFilterIds();
               int stateIndex = statusIds[dlgRet];
               int subsHttpBind = stateIndex;
               if(statusMode == 10) {
                  customMessage = Prefs.getStatusMessage(subsHttpBind);
                  subsHttpBind = -1;
               }

               String status;
               if(subsHttpBind != -1) {
                  status = states[stateIndex];
               } else {
                  status = "";
               }

               // In presence mode the first argument is "F" when dlgRet is 2 and "T" otherwise;
               // other modes send "".
               if(Prefs.isPresenceMode()) {
                  if(dlgRet == 2) {
                     this.app.session.sendRegister("F", status, "", customMessage, null, false, null, false, false, false, null, 0, false);
                  } else {
                     this.app.session.sendRegister("T", status, "", customMessage, null, false, null, false, false, false, null, 0, false);
                  }
               } else {
                  this.app.session.sendRegister("", status, "", customMessage, null, false, null, false, false, false, null, 0, false);
               }

               // The chosen state is saved and flushed before refreshHeader, which reads setting 7
               // back.
               Prefs.setInt((short)7, statusIds[dlgRet]);
               this.app.session.flushState();
               this.refreshHeader();
            }
         } else if(commandId == 699) {
            // The focused selection is read before the answer is checked, and the text is queued
            // for it.
            conf = ((FormItem)this.menu.focused).getSelectedId();
            if(res && value != null) {
               PageStore.queue(conf, value, this, Selector.instance);
            } else {
               this.display();
            }
         } else if(res && commandId == 670) {
            // Choice 0 re-sends the code for the previously stored index with the flag false.
            // Example: stored 3, pick 0 sends sortOrderCodes[3] and then stores 0.
            conf = Prefs.sortOrderCodes[dlgRet];
            boolean dlgs1 = dlgRet != 0;
            if(dlgRet == 0) {
               int mood = Prefs.getInt((short)129);
               conf = Prefs.sortOrderCodes[mood];
            }

            this.app.session.sendRegister("", "", "", "", conf, dlgs1, null, false, false, false, null, 0, false);
            Prefs.setInt((short)129, dlgRet);
         } else if(res && commandId == 671) {
            conf = value;
            Prefs.setString((short)130, conf);
            this.app.session.sendRegister("", "", "", "", null, false, conf, false, false, false, null, 0, false);
            Navigator.show(this.getScreen());
         } else if(res && commandId == 667) {
            this.forgetContact(this.pendingName);
            this.display();
         } else if(res && commandId == 673) {
            GroupScreen.removeGroup(this.pendingName);
            this.markDirty();
            this.display();
         } else if(res && commandId == 668) {
            // Marks logout in progress before the session schedules it.
            this.pendingAction = 2;
            this.app.session.scheduleLogout();
         } else {
            this.display();
         }

      }
   }

   /**
    * context carries the command number as an Integer. Only a successful type-0 reply for command
    * 1 is handled; a type-0 reply for another command is ignored. Every other case calls
    * onRequestFailed. The info alert is skipped while removedCount is nonzero and flag 14 is set.
    */
   public final void onResult(int type, String jid, Event response, Object context) throws Exception {
      int command = ((Integer)context).intValue();
      if(type == 0) {
         if(command != 1) {
            return;
         }

         if(Prefs.isSuccess(((IncomingMessage)response).getBody())) {
            MainController.instance.session.handlePresenceBatch((IncomingMessage)response);
            --this.removedCount;
            if(this.removedCount != 0 && Prefs.getFlag((short)14)) {
               return;
            }

            FormScreen.showAlert(LocaleStrings.getString(1004), AlertType.INFO, this);
            return;
         }
      }

      this.onRequestFailed();
   }

   private boolean isHeaderFocused() {
      if(this.menu.focused == this.headerField) {
         return true;
      } else {
         return false;
      }
   }

   public final void display() {
      super.display();
   }
}
