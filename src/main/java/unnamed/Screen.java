package unnamed;

/**
 * Anything Navigator.show() takes: a Menu painted on the shared canvas, or a DisplayableScreen.
 */
public class Screen {
}
