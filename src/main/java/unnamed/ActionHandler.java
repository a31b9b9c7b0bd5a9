package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Lets an item's owner list and handle that item's commands.
 */
public interface ActionHandler {

    void handleCommand(Command command, Item item, ItemContainer container);

    Command[] getCommands(Item item, ItemContainer container);
}
