package unnamed;

/**
 * Non-blocking UI callback interface.
 */
public interface SelectionListener extends ChatListener, ResultHandler {
	/**
	 * Called when the selection is finished. 
	 */
	public void onFinish();

	/**
	 * Called with the result of a screen.
	 * @param result	result text, or null
	 * @param status	selected value or index
	 * @param command	screen result code
	 * @param select	false when the screen was left without a selection
	 */
	public void onResult(String result, int status, int command, boolean select);
}
