/*
 * Declares how a menu offers commands for a selected item and then carries one of them out.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ActionHandler {

    void handleCommand(Command command, Selectable item, Menu container);

    Command[] getCommands(Selectable item, Menu container);
}
