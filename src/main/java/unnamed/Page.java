package unnamed;

/**
 * Something that can be opened: builds and shows its screen.
 */
public interface Page {

    void display();
}
