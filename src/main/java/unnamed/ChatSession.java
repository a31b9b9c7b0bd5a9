package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Owns the connection to the chat server. Implements connection setup, wraps
 * {@link ConnectionManager} to send specific messages, performs error management and passes 
 * the results back to the interface.
 */
public final class ChatSession implements ChatListener, ResultHandler {

	/** The current connection status: 0 offline, 10 connecting, 20 logged in, 30 running, 40 retrying. */
	private int state = 0;

	/** The connection manager. */
	private ConnectionManager transport;

	/** The application. */
	private MainController app;

	/** Pending request context info. */
	private Hashtable pendingActions = new Hashtable();

	/** Pending Multi Part messages */
	private Hashtable pendingMessages;

	/** The own user ID. */
	private String ownId;

	/** The buddy manager. */
	public RosterStore roster;
	
	/** Table that associates a pending request for multiple buddies with its ID. */
	private Hashtable pendingIds;

	// //////////////////////////////////////////////////////////////////////////
	/** The last time a keep-alive was sent. */
	private static long lastPingTime = 0;

	/** The last time we sent a request. */
	private static long lastSendTime = 0;

	/** The last time the view was resumed. */
	private static long lastResponseTime = 0;

	/** The last time we perceived user interaction. */
	private static long lastInteractionTime = 0;

	/** Set until the first non-empty status reply. */
	private boolean firstRun = true;

	/** Whether this is running in the foreground. */
	public boolean foreground;

	/** The logged in users mobile number. */
	private String msisdn;

	// //////////////////////////////////////////////////////////////////////////

	/** The user account preferences. */
	private Account account = null;

	/** Whether the logout flag has been set. */
	private boolean logoutRequested = false;

	/**
	 * Compared with getIdleSeconds(), which returns app.idleSeconds. The Integer.MAX_VALUE default
	 * is reached only when that count equals Integer.MAX_VALUE itself.
	 */
	private final long autoAwayTimeout;

	/** Whether the last status change was caused by time expiry. */
	private boolean autoAwaySet;

	/**
	 * Creates the chat session.
	 * 
	 * @param app The application.
	 * @param account The user account preferences.
	 */
	public ChatSession(MainController app, Account account) {
		this.app = app;
		// The transport comes from the account; login starts it and disconnect stops it.
		transport = account.scheduler;
		this.pendingMessages = new Hashtable(5);
		this.account = account;
		autoAwayTimeout = Prefs.getLong("AutoAway", Integer.MAX_VALUE);
	}

	/** Gets the local buddy ID. */
	public final String getSelfId() {
		// Key 3 is set from the sender of a successful login reply and cleared by
		// disconnect(true).
		return Prefs.getString((short) 3);
	}

	/** Whether the session is currently in the process of logging in. */
	public final boolean isConnecting() {
		return state == 10;
	}

	/** Whether the session is logged in. */
	public final boolean isLoggedIn() {
		return state == 20 || state == 30;
	}

	/** Whether the session is connected. */
	public final boolean isActive() {
		return state == 30 || state == 10 || state == 20;
	}

	/** Whether the session is disconnected. */
	public final boolean isOffline() {
		return state == 0;
	}

	/**
	 * Persists current state to permanent storage.
	 */
	public synchronized final void flushState() {
		// Any Throwable from storage is swallowed so that callers such as the ML stage are not
		// interrupted. The roster is saved only when one is open.
		try {
			Prefs.flush();
			if (roster != null) {
				roster.flush();
			}
		} catch (Throwable t) { }
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Presence subscribe method.
	 * 
	 * @param open Whether to open presence to all members.
	 */
	private boolean sendPresence(boolean open) {
		boolean supplied = Prefs.getFlag((short) 112);
		boolean connected = Prefs.hasConnection();
		// The single flag is true only when flag 112 is set and a stored connection exists.
		Request request = new Request((short) 2, null, null,
		        new boolean[] {
			        supplied && connected
		        }, null);

		Prefs.getInt((short) 120);
		app.updateStatus(15, LocaleStrings.getString(1057));
		sendRequest(request, this, open ? 669 : 668, true);
		return false; 
	}

	// //////////////////////////////////////////////////////////////////////////
	// SERVER LOGIN, LOGOUT, FETCH
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Runs the session with the specified and captured user details.
	 */
	public final void login(String pass) {
		try {
			// Failures while resetting or restarting the transport are ignored, so the login
			// request is still queued. Requests left from the previous session are removed first.
			clearSession();
			transport.removeRequestsFor(this);
			transport.start();
		} catch (Exception e) {
		}

		// update internal state flags
		state = 10;
		logoutRequested = false;
		firstRun = true;
		Prefs.resetSession();
		// Clearing flag 14 blocks type 2 requests and makes incoming messages show normally
		// instead of the logoff screen.
		Prefs.setFlag((short) 14, false);
		msisdn = Prefs.getString((short) 37);

		// Action 667 starts the login chain handled in onResponse. The poll interval in key 29
		// goes with it.
		sendLogin(Prefs.getString((short) 101), pass, new String[0], "", Prefs.getInt((short) 29), this,
		        667, true, false);
		app.updateStatus(10, LocaleStrings.getString(1052));
	}

	/**
	 * Flags a logout and logs off right away if already logged in.
	 */
	public final void scheduleLogout() {
		logoutRequested = true;
		// While still connecting, only the flag is set; the login reply then performs the logout.
		if (isLoggedIn()) {
			transport.removeRequestsFor(this);
			logOff(false);
		}
	}

	/**
	 * Logs out of the server.
	 * 
	 * @param complete Whether to complete the presence subscription.
	 */
	public final void logOff(boolean complete) {
		// Neither logged in nor connecting: disconnect fully, which itself does nothing in states
		// 0 and 40.
		if (!isLoggedIn() && !isConnecting()) {
			disconnect(true);
			return;
		}

		// disable UI
		if (!complete) {
			// With complete true, as from the login reply, the UI state and status are left
			// untouched.
			app.setState(4);
			app.updateStatus(5, LocaleStrings.getString(1056));
		}

		Prefs.commit();
		Prefs.getInt((short) 106);
		Prefs.commit();
		Prefs.getInt((short) 106);
		// Must come before sendPresence, because sendRequest drops type 2 requests while flag 14
		// is clear. Once it is set, deliverMessage shows the logoff status and onResponse treats
		// later replies as 668.
		Prefs.setFlag((short) 14, true);
		Prefs.flush();
		// 669 versus 668 later picks the argument passed to showLoadingScreen.
		sendPresence(complete);
	}

	/**
	 * Disconnects from IM server.
	 * 
	 * @param full Whether to discard session data.
	 */
	public final void disconnect(boolean full) {
		// Already offline or retrying: nothing happens, so disconnect(true) from state 40 does not
		// clear session data.
		if (state == 0 || state == 40) {
			return;
		}
		// State 40 counts as neither active, logged in nor offline.
		state = full ? 0 : 40;
		ChatUi.setActive(false);

		// cancel notifications
		if (app.eventHandler != null) {
			// Notifications are cancelled only when a Notifier exists; it is created at the LG
			// stage of login.
			setAlertMode(Prefs.getInt((short) 34), false);
		}

		transport.stop();

		// clear queues
		pendingMessages.clear();
		if (roster != null) {
			roster.pendingQueue.clear();
		}

		if (full) {
			// The own address is cleared and flushed only when set, so no storage write happens
			// otherwise.
			if (!AppResources.isBlank(Prefs.getString((short) 3))) {
				Prefs.setString((short) 3, null);
				Prefs.flush();
			}
			clearSession();
		}
	}

	/**
	 * Clears the contact list and session preferences.
	 */
	public final void clearSession() {
		if (roster != null) {
			roster.clearAll();
		}
		// clearCredentials also drops the roster, which stays null until the next LG reply.
		clearCredentials();
		ChatUi.clearAll();
		GroupScreen.refreshStore();
	}

	/**
	 * Clears all credentials, including active roster.
	 */
	private void clearCredentials() {
		Prefs.setString((short) 4, "");
		Prefs.setString((short) 35, "");
		Prefs.setString((short) 36, "");
		ownId = null;
		roster = null;
	}

	/**
	 * Sends request to server using responder queue.
	 * 
	 * @param request The request.
	 * @param listener The notifiable destination.
	 * @param id The action identifier.
	 * @param retry Whether to retry on failure.
	 * @return The message ID for matching server responses.
	 */
	public final int sendRequest(Request request, ChatListener listener, int id, boolean retry) {
		return sendRequest(request, listener, id, retry, false);
	}

	/**
	 * Sends request to server using responder queue.
	 * 
	 * @param request The request.
	 * @param listener The notifiable destination.
	 * @param id The action identifier.
	 * @param retry Whether to retry on failure.
	 * @param secure Whether request must be sent over an encrypted channel.
	 * @return The message ID for matching server responses.
	 */
	public final int sendRequest(Request request, ChatListener listener, int id, boolean retry, boolean secure) {
		// Type 2, the presence request from sendPresence, is queued only while flag 14 is set.
		// Otherwise nothing is queued and -1 is returned.
		if (!Prefs.getFlag((short) 14) && request.opcode == 2) {
			return -1;
		}

		// cancel duplicate pends
		boolean send = true;
		short type = request.opcode;
		// Types 5 (poll) and 6 are deduplicated. When this session already has one of the same
		// type queued, the new one is not enqueued, but its id is still returned.
		if (type == 6 || type == 5) {

			// ensure request queue is cleared of others
			Vector found = new Vector();
			if (transport.collectRequests(this, found) > 0) {
				// test each
				for (int i = 0; i < found.size(); i++) {
					Envelope entry = (Envelope) found.elementAt(i);
					// Only the first request of each queued Envelope is compared.
					Request queued = entry.items[0];
					if ((queued.opcode == 6 || queued.opcode == 5) && queued.opcode == request.opcode) {
						// don't send duplicate request
						send = false;
						break;
					}
				}
			}
		}

		if (send) {

			// build request and enqueue
			// The action id travels as an Integer context, which onResponse unboxes to choose the
			// handler.
			Envelope requested = new Envelope(new Request[] {
				request
			}, listener, new Integer(id), request.requestId, this);
			int handling = Prefs.getInt((short) 105);
			String http = "";
			int flags = 0;
			short encoding = (short) Prefs.getInt((short) 120);
			short format = (short) Prefs.getInt((short) 106);

			// The web address and secure flag apply only when handling is 1 or has bit 2 set, e.g.
			// 1, 2 or 3 but not 4. Otherwise the route has an empty address and flags 0, and
			// secure has no effect.
			if (handling == 1 || (handling & 2) != 0) {
				// determine web address
				http = Prefs.getString((short) 103);

				flags = secure ? 4 : 0;
			}

			// msisdn is reloaded at every login and read lazily here while still null. Both
			// headers carry the same value.
			if (msisdn == null) {
				msisdn = Prefs.getString((short) 37);
			}
			requested.setHeader("MSISDN", msisdn);
			requested.setHeader("x-up-calling-line-id", msisdn);

			String contentType = "";
			// Only encoding 2 gets a content type; all other encodings send an empty one.
			switch (encoding) {
			case 2:
				contentType = "application/vnd.wv.csp.wbxml";
				break;
			default:
				break;
			}

			requested.setRoute(http, encoding, (short) flags, (short) 0, format, contentType);

			// enqueue item
			transport.addRequest(requested);
			// Only enqueued requests reset the send timer; a deduplicated request leaves it as it
			// was.
			recordSend();
		}

		// note and return ID
		return request.requestId.hashCode();
	}
	
	
	// //////////////////////////////////////////////////////////////////////////

	/** Checks auto away status. */
	public final void checkAutoAway() {

		if(!isLoggedIn()){
			return;
		}

		// check auto-away
		boolean active = false;
		// Auto-away applies only while running, once getIdleSeconds reaches the timeout, and only
		// when key 7 is 0. It sets key 7 to 2 and autoAwaySet, which onResume uses to undo exactly
		// this change.
		if (state == 30 && getIdleSeconds() >= autoAwayTimeout && Prefs.getInt((short) 7) == 0) {
			Prefs.resetStats();
			Prefs.setInt((short) 7, 2);
			sendRegister(null, "NOT_AVAILABLE", null, null, null, false, null, false, false, false, null, 0, false);
			autoAwaySet = true;
			if (app.menuScreen != null) {
				app.menuScreen.refreshHeader();
			}
		}

		// With push enabled, idleness leads to a final status update. Without it, a poll is sent
		// near the end of each interval.
		if (isPushEnabled() || lastInteractionTime == -1) {
			active = checkIdleDisconnect();
		} else {
			active = pingIfDue();
		}

		// A keep-alive is considered only when neither path sent anything on this check.
		if (!active) {
			maybeSendKeepAlive();
		}
	}

	private void maybeSendKeepAlive() {
		// ping the server after an interval regardless of user activity
		boolean keepAlive = state == 30 && Prefs.getFlag((short) 137);

		if (keepAlive) {
			// check time now
			boolean send = false;
			// getKeepAliveInterval gives 20 s within 10 minutes of the last resume and 600 s after
			// that. lastPingTime is static and shared by all sessions.
			if (isPushEnabled() && System.currentTimeMillis() - lastPingTime > getKeepAliveInterval()) {
				send = true;
				lastPingTime = System.currentTimeMillis();
			}

			// send heartbeat
			if (send) {
				// A type 6 request on action 666 with app.session as listener; sendRequest skips
				// it when one is already queued.
				sendPing(getSelfId(), app.session, 666, false);
			}
		}
	}

	/** Sends a poll request when the polling interval is nearly over. */
	private boolean pingIfDue() {
		// No poll is sent before the first request, since lastSendTime stays 0 until then.
		if (state != 30 || lastSendTime == 0) {
			return false;
		}

		long idle = System.currentTimeMillis() - lastSendTime;

		int interval = Prefs.getInt((short) 29);

		// Polls at 90% of the interval in key 29, given in seconds. For example, 600 s gives 600 *
		// 1000 * 9 / 10 = 540000 ms.
		if (idle > interval * 1000L * 9 / 10) {
			// Recorded here as well, because sendRequest does not record a poll it drops as a
			// duplicate. Without this, the check would fire again every time.
			recordSend();
			sendPoll(String.valueOf(interval), this, 0, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Note time of data send.
	 */
	private void recordSend() {
		lastSendTime = System.currentTimeMillis();
	}

	/**
	 * Sets polling interval specified by digit string keep alive.
	 */
	private void applyPollInterval(Object ka) {
		if (ka != null && ka instanceof String) {
			int time = AppResources.toIntOr((String) ka, Prefs.getInt((short) 29));
			// Accepted only strictly between 300 s and one week (604800 s): "300" is ignored,
			// "301" is stored. Text that is not a number falls back to the current value.
			if (time > 300 && time < (7 * 24 * 60 * 60)) {
				Prefs.setInt((short) 29, time);
			}
		}
	}

	/** Sends a final status update if idle for too long. */
	private boolean checkIdleDisconnect() {
		// Needs state 30, flag 136 and at least one recorded interaction.
		if (state != 30 || !Prefs.getFlag((short) 136) || lastInteractionTime == 0) {
			return false;
		}

		long idle = System.currentTimeMillis() - lastInteractionTime;
		if (idle > getRetryDelay()) {
			// updateStatus calls markActivity for a null status, so the next final update waits
			// another full delay.
			sendStatusUpdate(null); // final update
			return true;
		}
		return false;
	}

	/** Marks activity timestamp. */
	public final static void markActivity() {

		// Static, so shared by every ChatSession.
		lastInteractionTime = System.currentTimeMillis();
	}

	/**
	 * Gets the keep-alive interval
	 * 
	 * @return The keep-alive interval in milliseconds.
	 */
	private static int getKeepAliveInterval() {
		return System.currentTimeMillis() - lastResponseTime < 600000L ? 20000
		        : 600000;
	}

	/**
	 * Gets the current retry delay.
	 * 
	 * @return The retry delay in milliseconds.
	 */
	private static int getRetryDelay() {
		long idle = System.currentTimeMillis() - lastResponseTime;

		// With key 32 at 0, the delay is 90 s, 180 s or 600 s for less than 5, less than 10, or at
		// least 10 minutes since resume. Otherwise it is 30 s, 60 s or 600 s. For example, 7
		// minutes after resume with key 32 at 1 gives 60000 ms.
		if (Prefs.getInt((short) 32) == 0) {
			return idle < 300000L ? 90000 : idle < 600000L ? 180000
			        : 600000;
		} else {
			return idle < 300000L ? 30000 : idle < 600000L ? 60000
			        : 600000;
		}
	}

	/**
	 * Call prior to foreground-ing view to ensure user controlled.
	 */
	public final void onResume() {
		// Resuming resets the clock that getKeepAliveInterval and getRetryDelay use to pick their
		// shorter values.
		lastResponseTime = System.currentTimeMillis();

		// Only an automatic away is reversed. If key 7 was changed away from 2 in the meantime,
		// the status stays as chosen.
		if (autoAwaySet && state == 30 && Prefs.getInt((short) 7) == 2) {
			Prefs.setInt((short) 7, 0);
			sendRegister(null, "AVAILABLE", null, null, null, false, null, false, false, false, null, 0, false);
			autoAwaySet = false;
			if (app.menuScreen != null) {
				app.menuScreen.refreshHeader();
			}
		}
	}

	/**
	 * Message handler.
	 * 
	 * @param message The incoming message.
	 * @return Whether to take to the broadcast screen.
	 */
	public final boolean handleMessage(IncomingMessage message) {
		boolean broadcast;

		// Broadcast presence goes through multipart assembly and never reports a broadcast.
		if (message.isBroadcast() && message.isPresence()) {

			// store, notify
			broadcast = false;
			dispatchMessage(assemblePart(message));
		} else {

			// handle as usual
			broadcast = dispatchMessage(message);
		}

		return broadcast;
	}

	/**
	 * Handles an incoming message, which may be part of a message set.
	 * 
	 * @param msg The incoming message.
	 * @return The assembled message, if available.
	 */
	private IncomingMessage assemblePart(IncomingMessage msg) {
		if (msg == null) {
			return null;
		}

		// ML parts and BG lists end here with null. PG falls through to assembly because
		// isPgMessage returns false.
		boolean isMessage = handleMlMessage(msg);
		if (!isMessage) {
			isMessage = isPgMessage(msg);
		}
		if (!isMessage) {
			isMessage = isBgMessage(msg);
		}
		if (isMessage) {
			return null;
		}

		// check existing list
		Vector assembled;
		// Parts are grouped by message key until all of them have arrived.
		if ((assembled = (Vector) pendingMessages.get(msg.getKey())) == null) {
			// initialize
			assembled = new Vector(6, 2);
			pendingMessages.put(msg.getKey(), assembled);
		}

		// confirm that part isn't duplicate
		int size = assembled.size();
		for (int i = 0; i < size; i++) {
			try {
				IncomingMessage added = (IncomingMessage) assembled.elementAt(i);
				// A part whose index is already stored is dropped.
				if (added != null && added.getIndex() == msg.getIndex()) {
					return null;
				}
			} catch (Exception e) {
			}
		}

		// store part
		assembled.addElement(msg);

		// check if done
		if (assembled.size() == msg.getTotal()) {
			// The entry is removed before joining, so the parts are discarded even when
			// assembleParts fails or returns null.
			pendingMessages.remove(msg.getKey());

			// assemble and return
			try {
				return assembleParts(assembled);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Orders parts by index number and returns the first one.
	 * 
	 * @param parts The previously received message parts.
	 * @return The first part, or null if a part is missing.
	 */
	private IncomingMessage assembleParts(Vector parts) {
		int size = 0;
		if ((size = parts.size()) == 0) {
			return null;
		}
		Vector queued = new Vector(size, 1);
		queued.setSize(size);

		// establish order
		for (int i = 0; i < size; i++) {
			IncomingMessage added = (IncomingMessage) parts.elementAt(i);
			// Indexes must lie in 0..size-1; e.g. a total of 3 expects 0, 1 and 2. Any other index
			// throws, and assemblePart turns that into null.
			queued.setElementAt(added, added.getIndex());
		}

		// check for missing parts
		for (int i = 0; i < size; i++) {
			if (queued.elementAt(i) == null) {
				return null;
			}
		}

		// Only the first part is returned.
		IncomingMessage joined = (IncomingMessage) queued.elementAt(0);
		for (int i = 1; i < size; i++) {
			queued.elementAt(i);
		}

		return joined;
	}

	/**
	 * Handles message list parts while running.
	 * 
	 * @param msg The incoming message.
	 * @return Whether the message is a message list part.
	 */
	private boolean handleMlMessage(IncomingMessage msg) {
		// While running, ML part 0 is dispatched and later parts are consumed. Outside state 30,
		// ML messages go to assembly.
		if ("ML".equals(msg.type) && state == 30) {
			if (msg.getIndex() == 0) {
				dispatchMessage(msg);
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks for a broadcast group list.
	 * 
	 * @param msg The incoming message.
	 * @return Whether the message is a broadcast group list.
	 */
	private boolean isBgMessage(IncomingMessage msg) {
		return "BG".equals(msg.type);
	}

	/**
	 * Checks for a presence group list.
	 * 
	 * @param msg The incoming message.
	 * @return Always false.
	 */
	private boolean isPgMessage(IncomingMessage msg) {
		if (!"PG".equals(msg.type)) {
			return false;
		}
		return false;

	}

	/**
	 * Dispatches the incoming message to a dedicated handler.
	 * 
	 * @param msg The incoming message.
	 * @return Always false.
	 */
	private boolean dispatchMessage(IncomingMessage msg) {
		try {
			// ignore empty responses
			if (msg == null) {
				return false;
			}

			String key = msg.getKey();
			String from = msg.getSender();
			String type = msg.type;
			// Only RL messages and messages sent from the own ID are processed; all others are
			// ignored.
			if (from != null && type != null && (type.equals("RL") || from.equals(getSelfId()))) {
				String data;
				if ((data = msg.getBody()) == null) {
					data = "";
				}

				boolean fresh = false;

				// A body starting with "6" goes to deliverMessage instead of being routed by type.
				if (data.startsWith("6")) {

					// handle error
					deliverMessage(msg);
				} else {
					fresh = routeByType(msg);
				}

				if (fresh) {
					MainController.instance.menuScreen.markDirty();
				}

				return false;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean routeByType(IncomingMessage msg) {
		boolean fresh = false;
		// //////////////////////////////////////////////////////////
		// redirect on message type
		// //////////////////////////////////////////////////////////
		String type = msg.type;

		// Each type is tested separately. BG passes "UserID", which makes applyGroupList read the
		// BL field.
		if (type.equals("BG")) {
			fresh = applyGroupList(msg, "UserID");
		}

		if (type.equals("PN")) {
			fresh = handlePresenceBatch(msg);
			sendQuery(msg.getKey(), null, 0, false);
		}

		if (type.equals("NM")) {
			fresh = handleContactRequest(msg);
		}

		if (type.equals("DI")) {
			deliverMessage(msg);
		}

		if (type.equals("IU")) {
			fresh = handleGroupRequest(msg);
		}

		if (type.equals("RI")) {
			fresh = handleContactInfo(msg);
		}

		if (type.equals("CU")) {
			fresh = handleInfoRequest(msg);
		}

		if (type.equals("GG")) {
			fresh = handleRosterUpdate(msg);
		}

		if (type.equals("UL")) {
			fresh = handleGroupRemoval(msg);
		}

		if (type.equals("PR")) {
			fresh = handleProfile(msg);
		}

		if (type.equals("PG")) {
			// PG counts as user activity before its presence is applied.
			markActivity();
			fresh = handlePresenceBatch(msg);
		}

		return fresh;
	}

	
	public final int deleteContact(String nickname, String contactId, ChatListener listener, int call, boolean retry) {
		// One type 13 removal is sent per entry from roster.groupsOf, then one type 30 delete. The
		// return value counts these requests, e.g. 2 entries give 3.
		String[] groups = roster.getGroupsOf(contactId);

		for (int i = 0; i < groups.length; i++) {
			removeNickname(groups[i], nickname, contactId, listener, call, retry);
		}
		sendDelete(contactId, listener, call, retry);
		return groups.length + 1;

	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Removes the specified group and its members from the buddy list.
	 * 
	 * @param group The group to remove.
	 */
	public final void removeGroup(String group) {
		// Local only; no request is sent. Members are detached before the group is deleted, then
		// the roster is committed.
		String[] buddies = roster.getGroupsOf(group);
		for (int i = 0; i < buddies.length; i++) {
			roster.removeFromGroup(group, buddies[i]);
		}
		roster.deleteGroup(group);
		roster.commit();
	}

	// //////////////////////////////////////////////////////////////////////////
	// BUDDY PRS AND PF
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Sends a simple status message to all users.
	 * 
	 * @param status The status.
	 */
	public final void sendStatusUpdate(String status) {
		updateStatus(status, 670);
	}

	/**
	 * Updates communication status to peers.
	 * 
	 * @param status The new status.
	 * @param tag The call ID.
	 */
	public final void updateStatus(String status, int tag) {
		// skip if inactive
		if (state != 30 && !foreground) {
			return;
		}

		// update activity timestamp
		if (AppResources.isBlank(status)) {
			// A blank status counts as user activity.
			markActivity();
		}

		if (roster != null) {
			// One type 18 request lists every roster ID; nothing is sent before the roster exists.
			sendWithList(null, roster.allIds(), this, tag, false);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// NETWORK RESPONSE HANDLERS
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Handles a presence authorization request.
	 * 
	 * @param msg The response message.
	 */
	private boolean handleProfile(IncomingMessage msg) {
		
		boolean latest = false;

		sendQuery(msg.getKey(), null, 0, false);

		String id = Prefs.decodeName((String) msg.getField("UI"));
		
		int presence = Prefs.getInt((short) 11);
		
		sendSetFlag(id, false, null, 0, false);

		// Requests concerning the own member get no further answer.
		boolean isOwn = roster.hasMember(id, ownId);
		if (isOwn) {
			// do not handle self
			return false;
		}

		// Key 11 picks the answer: 0 grants only visible roster contacts, 1 grants everyone, 2
		// asks the user. Any other value sends nothing more.
		if (presence == 0) {

			// check if is buddy
			boolean found = false;
			if (-1 != roster.indexOf(id) && !roster.isHidden(id)) {
				found = true;
			}

			// discard or grant respectively
			sendSetFlag(id, found, null, 0, false);
			return false;
		}

		// auto-grant
		if (presence == 1) {
			sendSetFlag(id, true, null, 0, false);
			return false;
		}

		// ask the user
		if (presence == 2) {
			int screen = MainController.state;
			ChatUi.showRequest(Prefs.contactFor(id), screen);
			latest = true;
		}

		return latest;
	}

	/**
	 * Handles an invitation result.
	 * 
	 * @param msg The response message.
	 */
	private boolean handleContactInfo(IncomingMessage msg) {
		boolean prompt = false;

		String from = null;
		String oldid = null;
		msg.getField("II");

		if (AppResources.isBlank(null)) {
			try {
				Vector elements;
				if ((elements = (Vector) msg.getField("SN")) != null) {
					from = Prefs.decodeName((String) elements.elementAt(0));
				}
				if (AppResources.isBlank(null) && elements.size() > 1) {
					oldid = (String) elements.elementAt(1);
				}
			} catch (Exception e) {
			}
		}

		if (AppResources.isBlank(from)) {
			from = Prefs.decodeName(AppResources.asText(msg.getField("SE")));
		}

		if (AppResources.isBlank(oldid)) {
			oldid = (String) msg.getField("GI");
		}

		String escaped = Prefs.normalizeId(from);

		// handle notify
		if (((String) msg.getField("AC")).equals("F")) {
			String message = LocaleStrings.getFormattedString(37, new String[] {
				this.roster.getDisplayName(escaped)
			});

			ChatUi.postNotice(oldid, message, "", (short) 0);
			prompt = true;
		}

		sendQuery(msg.getKey(), null, 0, false);
		return prompt;
	}

	/**
	 * Reads the fields of an info request.
	 * 
	 * @param msg The incoming request.
	 * @return Always false.
	 */
	private boolean handleInfoRequest(IncomingMessage msg) {
		msg.getField("II");

		String from;
		Object details;
		if ((details = msg.getField("SN")) != null && details instanceof Vector && ((Vector) details).size() > 0) {

			// message/SN/SN
			from = Prefs.normalizeId(Prefs.decodeName((String) ((Vector) details).elementAt(0)));
		} else {

			// message/SE
			from = Prefs.decodeName(AppResources.asText(msg.getField("SE")));
		}

		msg.getField("IR");
		return false;
	}

	/**
	 * Handles group invites.
	 * 
	 * @param msg The invitation.
	 * @return Whether the invitation was posted.
	 */
	private boolean handleGroupRequest(IncomingMessage msg) {
		String buddy;
		Object details;
		if ((details = msg.getField("SN")) != null && details instanceof Vector && ((Vector) details).size() > 0) {
			// Here SN is a vector whose first element is itself a vector, with the ID first.
			buddy = Prefs.normalizeId(Prefs.decodeName((String) ((Vector) ((Vector) details).elementAt(0)).elementAt(0)));
		} else {
			buddy = Prefs.decodeName(AppResources.asText(msg.getField("SE")));
		}
		String group = (String) msg.getField("GI");
		String invitation = (String) msg.getField("IR");
		String id = (String) msg.getField("II");

		// only accept group invitations
		if (!"GR".equals(msg.getField("IT"))) {
			return false;
		}

		ChatUi.postGroupEvent(buddy, id, group, invitation);

		sendQuery(msg.getKey(), null, 0, false);
		return true;
	}

	/**
	 * Handles deletion events.
	 * 
	 * @param msg The response message.
	 * @return Whether a notice was posted.
	 */
	private boolean handleGroupRemoval(IncomingMessage msg) {
		boolean prompt = false;
		String group = (String) msg.getField("GI");

		String payload = msg.getBody();
		String[] groupNames;
		// A notice is posted only for a non-empty body and a group listed by ChatUi.getGroupNames.
		if (!AppResources.isEmpty(payload) && (groupNames = ChatUi.getGroupNames()) != null) {
			for (int i = 0; i < groupNames.length; i++) {
				if (groupNames[i].equals(group)) {
					ChatUi.postNotice(group, LocaleStrings.getFormattedString(36, new String[] {
						GroupScreen.lastValue(group)
					}), "", (short) 0);

					prompt = true;
					break;
				}
			}
		}

		sendQuery(msg.getKey(), null, 0, false);
		return prompt;
	}

	/**
	 * Handles group join and leave events.
	 * 
	 * @param msg GG message.
	 */
	private boolean handleRosterUpdate(IncomingMessage msg) {
		boolean prompt = false;
		String group = (String) msg.getField("GI");

		Vector joins = new Vector();
		Vector leaves = new Vector();
		collectStrings(msg.getField("JU"), joins);
		collectStrings(msg.getField("LU"), leaves);

		try {
			// process added
			for (int i = joins.size() - 1; i >= 0; i--) {
				String buddy = (String) joins.elementAt(i);
				// IDs containing '/' are skipped.
				if ((-1 != buddy.indexOf('/'))) {
					continue;
				}

				String escaped = Prefs.normalizeId(Prefs.decodeName(buddy));

				// use alias if known
				String alias = this.roster.getDisplayName(escaped);
				if (!AppResources.isBlank(alias)) {
					escaped = alias;
				}

				// The own name produces no notice. Only leaves set the return value.
				if (!escaped.equals(Prefs.getOwnName())) {
					// join member to group
					GroupScreen.setValue(group, escaped, false);

					// notify
					ChatUi.postNotice(group, LocaleStrings.getFormattedString(35, new String[] {
						escaped
					}), "", (short) 0);
				}
			}

			// process removed
			for (int i = leaves.size() - 1; i >= 0; i--) {
				String buddy = (String) leaves.elementAt(i);
				if ((-1 != buddy.indexOf('/'))) {
					continue;
				}

				String escaped = Prefs.normalizeId(Prefs.decodeName(buddy));

				if (!escaped.equals(Prefs.getOwnName())) {
					// leave group
					GroupScreen.keepOnlyValue(group, escaped);

					// notify
					ChatUi.postNotice(group, LocaleStrings.getFormattedString(36, new String[] {
						escaped
					}), "", (short) 0);
					prompt = true;
				}
			}
		} catch (Exception e) {
		}

		// Sent even when processing threw, since the exception is caught above.
		sendQuery(msg.getKey(), null, 0, false);
		return prompt;
	}

	/**
	 * Extracts strings from the value.
	 * 
	 * @param list The value, possibly a string or vector.
	 * @param out The output vector.
	 */
	private void collectStrings(Object list, Vector out) {
		// Nested vectors are flattened in order, e.g. ["a", ["b", "c"]] gives a, b, c. Other types
		// are ignored.
		if (list instanceof Vector) {
			Vector collection = (Vector) list;
			for (int i = 0; i < collection.size(); i++) {
				collectStrings(collection.elementAt(i), out);
			}
		} else if (list instanceof String) {
			out.addElement(list);
		}
	}

	/**
	 * Processes batch presence.
	 * 
	 * @param msg The presence message.
	 * @return Whether any were updated.
	 */
	public final boolean handlePresenceBatch(IncomingMessage msg) {
		boolean updated = false;
		try {
			Vector changes;
			if ((changes = (Vector) msg.getField("PR")) != null) {
				boolean allOnline = false;

				// When key 106 is 3 and the batch names fewer contacts than the roster holds,
				// pending marks are reset first. Afterwards, every contact still pending is added
				// to the menu and its mark cleared.
				if (3 == Prefs.getInt((short) 106) && roster.memberCount > changes.size()) {
					// explicitly update all
					roster.resetPending();
					allOnline = true;
				}

				// for each name, process changes
				for (int i = changes.size() - 1; i >= 0; i--) {
					Vector item;
					// Each entry is [id, properties]. Each property is a vector with its key first
					// and its value last.
					String buddy = Prefs.decodeName((String) (item = (Vector) changes.elementAt(i)).elementAt(0));

					Vector properties = (Vector) item.elementAt(1);

					String blockFlag = null;
					String updateAlias = null;
					String onlineStatus = null;
					String phoneNumber = null;
					String otherPhone = null;
					String profile = null;
					Hashtable serverProperties = null;

					// for each property item...
					for (int j = properties.size() - 1; j >= 0; j--) {
						Vector kv = (Vector) properties.elementAt(j);
						String key = (String) kv.elementAt(0);
						Object value = kv.lastElement();

						if (key.equals("OS")) {
							blockFlag = (String) value;
						} else if (key.equals("UA")) {
							// user alias
							updateAlias = (String) value;
						} else if (!key.equals("CC")) {
							if (key.equals("CT")) {
								// status text
								onlineStatus = (String) value;
							} else if (!Prefs.isLimited() && key.equals("SM")) {
								// phone number
								phoneNumber = (String) value;
							} else if (!Prefs.isLimited() && key.equals("ST")) {
								// other phone number
								otherPhone = (String) value;
							} else if (key.equals("AI")) {
								profile = (String) value;
							} else if (key.equals("CE")) {
								serverProperties = AppResources.parseExtras((String) value);
							} else if (key.equals("CF")) {
								// CF holds either a flat list or key/value vectors; a CT entry
								// inside it sets the status text.
								try {
									if (value instanceof Vector) {
										Vector extension = (Vector) value;
										for (int k = 0; k < extension.size(); k++) {

											// get property
											Object keyPair;
											if ((keyPair = extension.elementAt(k)) instanceof String) {
												String xKey;
												if ((xKey = (String) keyPair).equals("CT")) {
													onlineStatus = (String) extension.elementAt(k + 1);
													break;
												}
											} else {
												String xKey;
												if (keyPair instanceof Vector
												        && (xKey = (String) ((Vector) keyPair).elementAt(0)).equals("CT")) {
													onlineStatus = (String) ((Vector) keyPair).elementAt(1);
												}
											}
										}
									}
								} catch (Exception err) {
									// A malformed CF shows the text "error" as the status.
									onlineStatus = "error";
								}
							}
						}
					}

					// process payload
					if (applyContactUpdate(buddy, blockFlag, updateAlias, onlineStatus, phoneNumber, otherPhone, profile, serverProperties)) {
						updated = true;
					}
				}

				if (allOnline) {
					int[] list = roster.pendingIndexes();
					if (app.menuScreen != null) {
						for (int i = 0; i < list.length; i++) {
							app.menuScreen.setValue(roster.getJid(list[i]), null);
						}
					}
					roster.clearIndexes(list);
				}
			}
		} catch (Exception e) {
		}
		System.gc();

		return updated;
	}

	/**
	 * Applies presence field updates to one contact.
	 * 
	 * @param buddy The contact.
	 * @param blockFlag The block flag text.
	 * @param updateAlias The alias.
	 * @param onlineStatus The status text.
	 * @return Always false.
	 */
	private boolean applyContactUpdate(String buddy, String blockFlag, String updateAlias, String onlineStatus, String phoneNumber, String otherPhone,
	        String profile, Hashtable serverProperties) {
		int updateCount = 0;

		// block flag
		Boolean arguments;
		// A null from parseFlag means this update does not change the block state.
		if ((arguments = Prefs.parseFlag(blockFlag)) != null) {
			updateCount++;
			roster.setBlocked(buddy, arguments.booleanValue());
		}

		updateAlias = Prefs.trimName(updateAlias);
		String oldAlias = roster.getNickname(buddy);

		// Only a trimmed alias that differs from the stored nickname counts as a change.
		if (updateAlias != null && !updateAlias.equals(oldAlias)) {
			updateCount++;
			roster.setNickname(buddy, updateAlias);
		}

		// Blank status text is not applied.
		if (!AppResources.isBlank(onlineStatus)) {
			updateCount++;
			roster.setStatusText(buddy, onlineStatus);
		}

		if (!Prefs.isLimited()) {
			if (phoneNumber != null) {
				roster.setPhone(buddy, Prefs.normalizeStatus(phoneNumber));
				updateCount++;
			}

			if (otherPhone != null) {
				roster.setExtra(buddy, otherPhone);
				updateCount++;
			}
		}

		if (profile != null) {
			roster.setNote(buddy, profile);
			updateCount++;
		}

		if (serverProperties != null) {
			roster.setProperties(buddy, serverProperties);
			updateCount++;
		}

		// dispatch notification if enabled
		if (updateCount != 0 && roster.isChanged(buddy)) {
			String message = roster.buildMessage(buddy, arguments != null && arguments.booleanValue(), updateAlias);
			roster.setDirty(buddy, false);

			ChatUi.postNotice(buddy, message, buddy, (short) 0);
			if (app.menuScreen != null) {
				app.menuScreen.markDirty();
			}
		}

		if (app.menuScreen != null) {
			app.menuScreen.setValue(buddy, null);
		}

		// Storage is committed and flushed only when at least one field changed.
		if (updateCount != 0) {
			// commit any storage
			roster.commit();
			roster.flush();
		}

		return false;
	}

	/**
	 * Escapes ids.
	 * 
	 * @param names The names.
	 * @return The escaped names.
	 */
	public final String[] normalizeAll(String[] names) {
		// Null input gives null. Otherwise each name is escaped into a new array of the same
		// length.
		if (names == null) {
			return null;
		}

		String[] normalized = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			normalized[i] = Prefs.escapeName(names[i]);
		}
		return normalized;
	}

	/** Gets the local network address from the stored local ID. */
	public final String getLocalAddress() {

		// Loaded lazily from key 109, which the LG stage writes; an unset key gives an empty ID.
		// clearCredentials sets ownId back to null.
		if (ownId == null) {
			ownId = Prefs.getString((short) 109);
			if (ownId == null) {
				ownId = "";
			}
		}
		return Prefs.formatAddress(ownId);
	}

	/**
	 * Handles an incoming contact request.
	 * 
	 * @param msg The incoming request.
	 * @return Whether the request was shown.
	 */
	private boolean handleContactRequest(IncomingMessage msg) {
		String buddy = null;

		// fetch and parse
		String name = AppResources.asText(msg.getField("SE"));
		// Without an SE sender, SN supplies [buddy, name].
		if (AppResources.isBlank(name)) {
			try {
				Vector items;
				if ((items = (Vector) msg.getField("SN")) != null) {
					buddy = (String) items.elementAt(0);
					name = (String) items.elementAt(1);
				}
			} catch (Exception e) {
			}
		}

		String escaped = Prefs.decodeName(name);
		String title;

		title = (String) msg.getField("GI");
		// With a GI group and without the limited mode, the group title is shown and the sender is
		// passed as buddy.
		if (!AppResources.isBlank(title) && !Prefs.isLimited()) {
			buddy = escaped;
			escaped = title;
		}

		String text = (String) msg.getField("MC");
		// The message text is limited to 310 via AppResources.truncate.
		boolean invited = ChatUi.addBuddy(escaped, AppResources.truncate(text, 310), buddy);

		if (invited) {
			String messageId = (String) msg.getField("MI");

			// The join request is sent only when ChatUi.addBuddy accepted the request.
			sendJoinRoom(msg.getKey(), messageId, this, 0, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the incoming message, or the loading screen while logging off.
	 * 
	 * @param msg The incoming message.
	 */
	private void deliverMessage(IncomingMessage msg) {

		boolean delayed = true;
		// logOff sets flag 14. While it is set, incoming messages only move the UI to the logoff
		// status and loading screen.
		if (Prefs.getFlag((short) 14)) {
			delayed = false;
		}

		if (delayed) {
			app.showItemDetails(msg);
		} else {
			// update status
			app.updateStatus(100, LocaleStrings.getString(1058));

			app.showLoadingScreen(false);
		}
	}

	/**
	 * Applies a group or block list to the contact list.
	 * 
	 * @param msg The incoming message.
	 * @param type The list type.
	 */
	private boolean applyGroupList(IncomingMessage msg, String type) {
		String field = "";

		boolean postNotify = false;

		// Only "GroupID" reads the BG field; any other type, including "UserID", reads BL.
		if (type.equals("GroupID")) {
			field = "BG";
		} else {
			field = "BL";
		}

		try {
			Object blocked;
			// The field may be a vector of IDs or a single ID string. Each ID is marked as listed.
			if ((blocked = msg.getField(field)) instanceof Vector) {

				Vector groups;
				if ((groups = (Vector) blocked) == null) {
					return false;
				}
				for (int i = 0; i < groups.size(); i++) {
					String id = Prefs.decodeName((String) groups.elementAt(i));
					roster.setListed(id, true);
					app.menuScreen.setValue(id, null);
					postNotify = true;
				}
			} else if ((blocked instanceof String)) {

				String id = Prefs.decodeName((String) blocked);
				roster.setListed(id, true);
				app.menuScreen.setValue(id, null);
				postNotify = true;
			}
		} catch (Exception e) {
		}
		return postNotify;
	}

	// //////////////////////////////////////////////////////////////////////////
	// HEARTBEAT AND ERROR HANDLING
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Handles a server response.
	 * 
	 * @param status The result status, 0 on success.
	 * @param text The text.
	 * @param response The response object.
	 * @param context The original call ID.
	 */
	public final void onResult(int status, String text, Event response, Object context) throws Exception {

		boolean refresh = false;
		// The context is the Integer that sendRequest wrapped around the action id, so every
		// queued Envelope must carry an Integer. Action 667 drives the login chain; 0 and 666 go
		// to handleMessage; 668 and 669 answer the logoff presence request.
		int nextAction = (Integer) context;
		// Once flag 14 is set (logOff sets it, login clears it), every reply except 669 is handled
		// in the 668 branch.
		if (Prefs.getFlag((short) 14) && nextAction != 669) {
			nextAction = 668;
		}
		String wirePrefix = "";

		try {
			IncomingMessage msg = (IncomingMessage) response;
			if (status == 0 && msg != null) {

				wirePrefix = msg.type;

				String payload = msg.getBody();
				// Outside the login chain, a body starting with "6" is passed to deliverMessage.
				// Nothing else in the reply is processed, including further parts.
				if (nextAction != 667 && !AppResources.isBlank(payload) && payload.startsWith("6")) {
					deliverMessage(msg);
					return;
				}
			}

			// //////////////////////////////////////////////////////////////////
			// redirect on action type
			// //////////////////////////////////////////////////////////////////
			do {
				if (nextAction == 667) {
					if (status == 0 && msg != null) {
						// An ST reply with a non-empty body is an error result and takes the RL
						// path below.
						if (wirePrefix.equals("ST") && !AppResources.isEmpty(msg.getBody())) {
							wirePrefix = "RL";
						}

						if (wirePrefix.equals("RL")) {
							String payload = msg.getBody();
							// An empty body means success. 500 is the fallback code passed to
							// toIntOr when the body is not a number.
							boolean ok = AppResources.isEmpty(payload);

							int errorCode = AppResources.toIntOr(payload, 500);
							msg.getField("NO");

							// 10100 ends the session fully before the download prompt, and the
							// chain stops here.
							if (errorCode == 10100) {
								// app upgrade
								String action = (String) msg.getField("RT");

								disconnect(true);
								String statusText1;
								if ((statusText1 = getErrorText(payload, (short) 1)) != null) {
									app.showDownloadPrompt(statusText1, action);
								}
								return;
							}

							// 10101 is treated like success: login goes on and the upgrade prompt
							// appears after the poll interval is applied. 401 and 200 only check
							// the digest method and leave the state at connecting. Every other
							// code disconnects fully.
							if (!ok && errorCode != 10101) {
								if (errorCode != 401 && errorCode != 200) {

									disconnect(true);
									String statusText1;
									if ((statusText1 = getErrorText(payload, (short) 1)) != null) {
										app.showAlert(statusText1, null);
									} else {
										app.showAlert(LocaleStrings.getString(9), null);
									}
								} else {
									String digestMethod = (String) msg.getField("DI");
									if ((digestMethod == null) || !"MD5".equals(digestMethod.toUpperCase())) {
										// unrecognized authentication type
										app.showAlert("Unrecognized digestMethod in login challenge.", null);
									}
								}
							} else {
								// Success needs a non-blank sender, which becomes the own address
								// in key 3 that getSelfId reads. A blank sender sets state 0
								// without calling disconnect.
								String address = msg.getSender();
								if (!AppResources.isBlank(address)) {
									Prefs.setString((short) 3, address);
									this.state = 20;
									// scheduleLogout logs off at once only when already logged in.
									// A logout requested while connecting is carried out here,
									// after state has become 20.
									if (logoutRequested) {
										transport.removeRequestsFor(this);
										logOff(true);
										logoutRequested = false;
										return;
									}

									int handling;
									if ((handling = Prefs.getInt((short) 105)) == 1 || handling == 2) {
										// Key 32 set to 1 selects the shorter delays in
										// getRetryDelay and can enable the sync below.
										Prefs.setInt((short) 32, 1);
									}

									applyPollInterval(msg.getField("KA"));
									recordSend();

									if (errorCode == 10101) {
										String action = (String) msg.getField("RT");

										String statusText2;
										if ((statusText2 = getErrorText(errorCode, (short) 1)) != null) {
											app.showUpgradePrompt(statusText2, action);
											return;
										}
									}
									// With flag 110 set, the QS stage runs within this same reply.
									// Otherwise retryLogin sends a type 7 request on action 667,
									// and its reply comes back into this branch.
									if (Prefs.getFlag((short) 110)) {
										wirePrefix = "QS";
									} else {
										retryLogin();
									}
								} else {
									this.state = 0;
								}
							}

							app.updateStatus(50, LocaleStrings.getString(1053));
						}

						// The stages below are separate if tests on wirePrefix, not else-ifs. A
						// stage that rewrites wirePrefix (RL to QS, QS to PC) therefore carries on
						// into the next stage within the same reply.
						int handling = Prefs.getInt((short) 105);

						if (wirePrefix.equals("QS")) {
							int encoding = Prefs.getInt((short) 120);
							// && binds tighter than ||. Sync runs either when key 32 is 1 with a
							// non-zero encoding, or when alerts or notify are on and handling is
							// 1. Otherwise the sync round trip is skipped and the PC stage runs at
							// once.
							if (Prefs.getInt((short) 32) == 1 && encoding != 0
							        || (Prefs.hasAlerts() || Prefs.hasNotify()) && handling == 1) {

								sendSync(this, 667, true);
							} else {
								// skip sync
								wirePrefix = "PC";
							}
						}

						if (wirePrefix.equals("PC")) {
							Object details;
							// Server configuration is applied only for handling 1 with key 123
							// non-zero.
							if (handling == 1 && Prefs.getInt((short) 123) != 0 && (details = msg.getField("AP")) != null) {
								applyServerConfig(details);
							}

							// clearCredentials resets keys 4, 35 and 36, ownId and the roster
							// before the full fetch. The LG reply rebuilds them.
							clearCredentials();
							sendFetchAll(this, 667, true);
						}

						if (wirePrefix.equals("LG")) {
							Vector userIds = new Vector();

							String primary;
							// A DC field gives one primary address. It becomes both the account in
							// key 101 and the own ID stored in key 109. Without DC, the ID list
							// comes from CL.
							if ((primary = (String) msg.getField("DC")) != null) {
								Prefs.setString((short) 101, Prefs.toAddress(primary));
								Prefs.storeAddress(primary);
								ownId = Prefs.toBaseId(primary);
								userIds.addElement(ownId);

								Prefs.setString((short) 109, ownId);
								Prefs.flush();
							} else {
								Object buddyIds;
								if ((buddyIds = msg.getField("CL")) != null) {
									String defaultId = null;
									if (buddyIds instanceof String) {
										String buddy = Prefs.toBaseId(defaultId = (String) buddyIds);
										if (ownId == null || !buddy.equals(ownId)) {
											if (defaultId.indexOf("pep1.0_subscriptions") == -1) {
												userIds.addElement(buddy);
											}
										}

									} else if (buddyIds instanceof Vector) {
										int count = ((Vector) buddyIds).size();

										if (count > 0) {
											// Only the first CL entry is used. It is also the
											// address stored when ownId is still unknown.
											count = 1;
										}
										for (int i = 0; i < count; i++) {
											String altid = (String) ((Vector) buddyIds).elementAt(i);
											if (i == 0) {
												defaultId = altid;
											}
											String buddy = Prefs.toBaseId(altid);
											if (ownId == null || !buddy.equals(ownId)) {
												userIds.addElement(buddy);
											}
										}
									}

									if (ownId == null && defaultId != null) {
										Prefs.storeAddress(defaultId);
									}
								}

								// generate an identifier if none was returned
								if (userIds.isEmpty()) {
									String dynamicId = Prefs.newKey("vip", true);
									Prefs.storeAddress(dynamicId);
									sendDeleteEntry(dynamicId, null, 667, false);
									userIds.addElement(Prefs.toBaseId(dynamicId));
								}
								ownId = (String) userIds.elementAt(0);
							}

							// update status
							app.updateStatus(80, LocaleStrings.getString(1054));

							StringBuffer newIds = new StringBuffer();

							Enumeration e = userIds.elements();
							while (e.hasMoreElements()) {
								String id = (String) e.nextElement();

								AppResources.appendItem(newIds, id, false);
							}

							// Key 4 receives all IDs joined by appendItem. clearCredentials resets
							// it to an empty string.
							Prefs.setString((short) 4, newIds.toString());

							// The roster is opened only here. From clearCredentials until an LG
							// reply it stays null, and every roster access outside a null check
							// relies on this stage having run.
							roster = RosterStore.open(Prefs.getString((short) 101));
							pendingIds = new Hashtable();
							for (int i = 0; i < userIds.size(); i++) {
								String entry = (String) userIds.elementAt(i);
								roster.addContact(entry);

								// Each contact's type 13 request id is mapped to the contact in
								// pendingIds. The ML stage finds it again through
								// msg.getKey().hashCode(), so that key must hash like the request
								// id.
								int number = sendNickOp("", entry, "", "", this, 667, true);
								pendingIds.put(new Integer(number), entry);

							}

							if (!Prefs.getFlag((short) 14)) {
								app.updateStatus(100, LocaleStrings.getString(1055));
								app.clearForm();
							}

							// The Notifier is created once and kept across logins. disconnect
							// cancels notifications only when it exists.
							if (app.eventHandler == null) {
								app.eventHandler = new Notifier(app, account);
							}

							setAlertMode(Prefs.getInt((short) 34), true);
							sendHeartbeat(this, 0, false);

							// State must be 30 before sendStatusUpdate below, because updateStatus
							// sends nothing outside state 30 unless foreground is set.
							state = 30;
							if (!Prefs.getFlag((short) 111)) {
								String data = Prefs.getString((short) 138);
								int choice = Prefs.getInt((short) 129);
								// Key 129 must be a valid index into Prefs.choices. An empty
								// choice text sets the publishUserName flag.
								String choiceText = Prefs.sortOrderCodes[choice];

								boolean publishUserName = choiceText.equals("");
								sendRegister("", "AVAILABLE", data, "", choiceText, publishUserName, null, true, true, true, this, 671,
								        false);

							}
							// Key 7 goes back to 0 so that checkAutoAway can apply auto-away again
							// in this session.
							Prefs.setInt((short) 7, 0);
							// Flag 135 selects one type 16 request per roster ID instead of a
							// single type 18 request for all IDs.
							if (Prefs.getFlag((short) 135)) {
								String[] susers = roster.allIds();
								for (int i = 0; i < susers.length; i++) {
									sendSetNick(null, susers[i], null, 0, false);
								}
							} else {
								sendStatusUpdate(null);
							}

							// update polling interval
							account.startTimer(Prefs.getInt((short) 27));

							refresh = true;
						}

						if (wirePrefix.equals("ML")) {
							int code = msg.getKey().hashCode();
							// The contact whose type 13 request this reply answers, taken from
							// pendingIds; null when the key is unknown.
							String group = (String) pendingIds.get(new Integer(code));

							String payload = msg.getBody();
							Vector friends;
							boolean ok = AppResources.isEmpty(payload);
							if (ok) {
								try {
									friends = (Vector) msg.getField("UN");
									// Entries are either a bare name string or a [title, name]
									// vector. Empty names and names already present are skipped.
									for (int i = friends.size(); i != 0; i--) {
										String member;
										String title;
										Object detail;
										if ((detail = friends.elementAt(i - 1)) instanceof String) {
											member = (String) detail;
											
											title = "";
										} else {
											title = (String) ((Vector) detail).elementAt(0);
											member = (String) ((Vector) detail).elementAt(1);
											
										}

										if (!(member = Prefs.decodeName(member)).equals("") && !roster.hasMember(member, group)) {
											roster.addMember(member, group);
											roster.setTitle(member, title);
										}
									}
								} catch (Exception ex) {
									// single entry
									Object single;
									String escaped;
									// When UN is a single string, the Vector cast above throws,
									// and the string is added here as the one member.
									if ((single = msg.getField("UN")) != null && single instanceof String
									        && !(escaped = Prefs.decodeName((String) single)).equals("") && !roster.hasMember(escaped, group)) {
										roster.addMember(escaped, group);
									}
								}
								app.menuScreen.refreshGroup(group);
								app.menuScreen.markDirty();
								app.menuScreen.updateUngrouped();

								roster.commit();
								flushState(); // immediately flush copy of roster

								// A type 31 request with value 50 for the account continues the
								// chain on action 667.
								sendWithValue(Prefs.getString((short) 101), 50, this, 667, true);
							}
						}

						if (wirePrefix.equals("RS")) {
							Vector groups = new Vector();

							Object ids = new Object();
							// IG holds vectors whose first element is a group ID; one alert is
							// posted per group.
							if ((ids = msg.getField("IG")) instanceof Vector) {
								groups = (Vector) ids;
							}

							for (int i = groups.size() - 1; i >= 0; i--) {
								Vector entry = (Vector) groups.elementAt(i);
								String gid = (String) entry.elementAt(0);
								ChatUi.putMessage(gid, LocaleStrings.getFormattedString(10, new String[] {
									gid
								}), gid, (short) 0, false);
							}

						}
					} else {
						// alert, disconnect
						disconnect(true);
						app.showAlert(LocaleStrings.getString(9), null);
					}
				} else if (nextAction == 670) {
					if (status == 0) {
						String payload = msg.getBody();
						// An empty body is success and carries presence data. A non-empty body
						// only clears firstRun.
						if (AppResources.isEmpty(payload)) {
							handlePresenceBatch(msg);
						} else if (firstRun) {
							firstRun = false;
						}
					} else if (Prefs.getFlag((short) 10)) {
						MainController.showTimedAlert(LocaleStrings.getString(10), AlertType.ERROR);
					}
				} else {
					if (nextAction == 672) {
						if (this.foreground && msg != null && msg.type.equals("PG")) {
							handlePresenceBatch(msg);
							app.updateStatus(100, LocaleStrings.getString(1086));

							// Only an empty-bodied success keeps the session. Every other outcome
							// of action 672 disconnects fully and clears foreground.
							if (status == 0 && AppResources.isEmpty(msg.getBody())) {
								MainController.state = 3;
								Screen loading = app.createScreen();
								Navigator.show(loading);

								foreground = false;
								return;
							}
						}
						disconnect(true);
						foreground = false;
						app.showMessage(LocaleStrings.getString(9), -1);
						return;
					}

					if (nextAction == 671) {
						// A non-empty reply to the registration sent at login triggers one more
						// AVAILABLE registration. It is sent without a listener or action, so it
						// does not return here.
						if (status == 0 && !AppResources.isEmpty(msg.getBody())) {
							if (firstRun) {
								firstRun = false;
							}
							sendRegister("", "AVAILABLE", "", "", null, false, null, false, false, false, null, 0, false);
						}
					} else if (nextAction != 668 && nextAction != 669) {
						if (nextAction == 3) {
							// pendingActions is keyed by the Request id in sendStatusChange, so
							// the reply key must equal that id. The entry is removed whether or
							// not a notice is posted.
							String target = (String) pendingActions.remove(msg.getKey());
							String body = response != null ? msg.getBody() : null;
							String errorText;
							if (target != null && (body == null || !AppResources.isEmpty(body)) && (errorText = getErrorText(body, (short) nextAction)) != null
							        && !errorText.equals("")) {
								ChatUi.postNotice(target, errorText, "", (short) 3);
							}
						} else if (nextAction != 0 && nextAction != 666) {
							// An AK reply to any other action may adjust the poll interval, within
							// the bounds of applyPollInterval.
							if (status == 0 && response != null && msg.type.equals("AK")) {
								applyPollInterval(msg.getField("KA"));
							}
						} else if (msg != null && (handleMessage(msg) || msg != null && msg.refresh)) {
							refresh = true;
						}
					} else if (msg != null && msg.type == "ST") {
						app.updateStatus(100, LocaleStrings.getString(1058));
						app.showLoadingScreen(nextAction == 669);
					}
				}

				if (msg != null && msg.refresh) {
					refresh = true;
				}

				// continue with the next part, if any
				if (msg != null && (msg = msg.nextPart()) != null && msg.flush(false) && !Prefs.getFlag((short) 14)) {
					nextAction = 0;
				}
			} while (msg != null);

			// Any part asking for a refresh leads to one type 6 request, which sendRequest drops
			// if one is already queued.
			if (refresh) {
				sendPing(getSelfId(), this, 666, false);
			}
			return;
		} catch (Exception e) {
			// Exceptions end processing. Only in the login chain do they lead to a full disconnect
			// and a message; elsewhere they are dropped.
			if (nextAction == 667) {
				disconnect(true);
				app.showMessage(LocaleStrings.getString(9), -1);
			}
			return;
		}
	}

	/**
	 * Sends the follow-up request of the login sequence.
	 */
	public final void retryLogin() {
		app.updateStatus(50, LocaleStrings.getString(1053));
		sendLogout(this, 667, true);
	}

	public void handle(String text, int status, Event result, Object context) {
	}

	/**
	 * Applies server supplied configuration.
	 * 
	 * @param details The details
	 */
	public void applyServerConfig(Object details) {
		int events = 0;
		if (details instanceof Vector) {
			for (int i = 0; i < ((Vector) details).size(); i++) {
				Object item = ((Vector) details).elementAt(i);
				if ((item instanceof Vector)) {
					// Only [key, value] pairs with a string key are read. TA and TP are stored
					// only when the value is a non-empty string.
					if (((Vector) item).size() == 2 && ((Vector) item).elementAt(0) instanceof String) {
						String type = (String) ((Vector) item).elementAt(0);

						if (type.equals("TA")) {
							if (((Vector) item).elementAt(1) instanceof String && ((String) ((Vector) item).elementAt(1)).length() > 0) {
								Prefs.setString((short) 5, (String) ((Vector) item).elementAt(1));
							}
						} else if (type.equals("TP")) {
							if (((Vector) item).elementAt(1) instanceof String && ((String) ((Vector) item).elementAt(1)).length() > 0) {
								Prefs.setString((short) 6, (String) ((Vector) item).elementAt(1));
							}
						} else if (type.equals("SC")) {
							Vector topics = null;
							if (((Vector) item).elementAt(1) instanceof String && ((String) ((Vector) item).elementAt(1)).length() > 0) {
								topics = new Vector();
								topics.addElement(((Vector) item).elementAt(1));
							} else if (((Vector) item).elementAt(1) instanceof Vector) {
								topics = (Vector) ((Vector) item).elementAt(1);
							}

							if (topics != null) {
								int size = topics.size();
								for (int j = 0; j < size; j++) {
									// An ST topic sets event bit 1 only when alerts are enabled.
									if (topics.elementAt(j) instanceof String && "ST".equals(topics.elementAt(j))
									        && Prefs.hasAlerts()) {
										events |= 1;
									}
								}
							}
						}
					}
				}
			}
		}
		// Key 34 is written only when a bit was set, so a config without a matching topic keeps
		// the earlier mode.
		if (events != 0) {
			Prefs.setInt((short) 34, events);
		}
	}

	/**
	 * Turns notifications on or off.
	 * 
	 * @param events The event mode.
	 * @param enable Whether to turn notifications on.
	 */
	public void setAlertMode(int events, boolean enable) {
		String contact = "";
		int contactDepth = 0;
		if (events == 1) {
			contact = Prefs.getString((short) 5);
			// Key 6, which TP fills, must hold a decimal integer when events is 1, or
			// Integer.parseInt throws.
			contactDepth = Integer.parseInt(Prefs.getString((short) 6));
		} else if (events == 2) {
			contactDepth = 3716;
		}

		if (enable) {

			app.eventHandler.setFlags(events, getSelfId(), contact, contactDepth);

		} else {
			app.eventHandler.closeMatching(events, getSelfId(), contact, contactDepth);
		}
	}

	/**
	 * Generates display string corresponding to the error code sent by the server.
	 * 
	 * @param response The error code text.
	 * @param format The context of the error.
	 * @return The display string.
	 */
	public final String getErrorText(String response, short format) {
		// Text that does not parse falls back to -1 and so yields null.
		return getErrorText(AppResources.toIntOr(response, -1), null, format);
	}

	/**
	 * Generates display string corresponding to the error code sent by the server.
	 * 
	 * @param response The error code text.
	 * @param buddy The buddy involved in the error.
	 * @param format The context of the error.
	 * @return The display string.
	 */
	public final String getErrorText(String response, String buddy, short format) {
		// Blank text yields null without parsing.
		return AppResources.isBlank(response) ? null : getErrorText(AppResources.toIntOr(response, -1), buddy, format);
	}

	/**
	 * Generates display string corresponding to the error code sent by the server.
	 * 
	 * @param val The error code.
	 * @param format The context of the error.
	 * @return The display string.
	 */
	public final String getErrorText(int val, short format) {
		return getErrorText(val, null, format);
	}

	/**
	 * Generates display string corresponding to the error code sent by the server.
	 * 
	 * @param errorCode The error code.
	 * @param buddy The buddy involved in the error.
	 * @param format The context of the error.
	 * @return The display string.
	 */
	public final String getErrorText(int errorCode, String buddy, short format) {
		// Negative codes, including the -1 fallback, yield null.
		if (errorCode < 0) {
			return null;
		}
		String statusText1 = null;
		// Context-specific texts are tried first, and the general table fills in only when they
		// give nothing. For example, 531 gives string 1010 for format 1, plain 1009 for format 2,
		// 1082 for format 3, and otherwise 1009 formatted with the code and buddy.
		if (format == 1) {
			switch (errorCode) {
			case 402:
				statusText1 = LocaleStrings.getString(1010);
				break;

			case 409:
			case 531:
				statusText1 = LocaleStrings.getString(1010);
				break;
			default:
				break;
			}
		} else if (format == 2) {
			if (errorCode == 403) {
				statusText1 = LocaleStrings.getString(1008);
			} else if (errorCode == 531) {
				statusText1 = LocaleStrings.getString(1009);
			}
		} else if ((format == 3)) {
			if (errorCode == 531) {
				statusText1 = LocaleStrings.getString(1082);
			} else if (errorCode == 533) {
				statusText1 = LocaleStrings.getString(69);
			}
		}

		if ((statusText1 == null)) {
			switch (errorCode) {
			case 400:
			case 402:
			case 404:
			case 408:
			case 410:
			case 420:
			case 422:
				statusText1 = LocaleStrings.getString(95);
				break;

			case 401:
			case 403:
			case 405:
			case 415:
			case 501:
			case 503:
				statusText1 = LocaleStrings.getString(97);
				break;

			case 423:
			case 424:
			case 425:
			case 426:
			case 432:
			case 500:
				statusText1 = LocaleStrings.getString(96);
				break;

			case 431:
			case 808:
			case 809:
			case 810:
				statusText1 = LocaleStrings.getFormattedString(77, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 504:
				statusText1 = LocaleStrings.getString(98);
				break;

			case 505:
			case 516:
			case 531:
				statusText1 = LocaleStrings.getFormattedString(1009, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 506:
			case 507:
			case 521:
			case 522:
			case 902:
			case 903:
				statusText1 = LocaleStrings.getFormattedString(1059, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 533:
				statusText1 = LocaleStrings.getFormattedString(1062, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 540:
				statusText1 = LocaleStrings.getFormattedString(10, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 600:
			case 604:
				statusText1 = LocaleStrings.getFormattedString(78, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 601:
				statusText1 = LocaleStrings.getFormattedString(1060, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 701:
				statusText1 = LocaleStrings.getFormattedString(1091, new String[] {
				        buddy
				});
				break;

			case 753:
				statusText1 = LocaleStrings.getString(1090);
				break;

			case 754:
				statusText1 = LocaleStrings.getString(99);
				break;

			case 800:
				statusText1 = LocaleStrings.getFormattedString(79, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 801:
				statusText1 = LocaleStrings.getFormattedString(80, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 802:
			case 803:
			case 804:
			case 805:
			case 816:
				statusText1 = LocaleStrings.getFormattedString(1059, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 811:
				statusText1 = LocaleStrings.getFormattedString(1061, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 814:
			case 815:
				statusText1 = LocaleStrings.getFormattedString(81, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 817:
			case 823:
				statusText1 = LocaleStrings.getFormattedString(82, new String[] {
				        String.valueOf(errorCode), buddy
				});
				break;

			case 10100:
				statusText1 = LocaleStrings.getString(1102);
				break;

			case 10101:
				statusText1 = LocaleStrings.getString(1103);
				break;

			default:
				break;
			}
		}
		// Codes found in neither table return null, which callers treat as no text to show.
		return statusText1;
	}

	// //////////////////////////////////////////////////////////////////////////
	// NETWORK IMPLEMENTATION
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Sends a type 0 request for the specified ID.
	 */
	public final int sendQuery(String id, ChatListener listener, int call, boolean retryOnFailure) {
		return sendRequest(new Request((short) 0, new String[] {
			id
		}, null, null, null), listener, call, retryOnFailure);
	}

	/**
	 * Sends the login request.
	 * 
	 * @param user The user name.
	 * @param password The password.
	 * @param list Additional values.
	 * @param extra Additional text.
	 * @param pollInterval The polling interval.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @param secure Whether request must be sent over an encrypted channel.
	 * @return The message ID.
	 */
	public final int sendLogin(String user, String password, String[] list, String extra, int pollInterval, ChatListener listener, int call,
	        boolean retry, boolean secure) {
		return sendRequest(new Request((short) 1, new String[] {
		        user, password, extra
		}, new int[] {
			pollInterval
		}, null, new Object[] {
			list
		}), listener, call, retry, secure);
	}

	/**
	 * Sets the specified flag for a buddy.
	 * 
	 * @param buddy The buddy.
	 * @param flag The flag.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int sendSetFlag(String buddy, boolean flag, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 3, new String[] {
			buddy
		}, null, new boolean[] {
			flag
		}, null), listener, call, retry);
	}

	/**
	 * Removes the specified member.
	 * 
	 * @param buddy The buddy ID.
	 * @param listener The responder destination.
	 * @param call The call being made.
	 * @param retry Whether to retry on failure.
	 * @return The message ID.
	 */
	public final int sendDelete(String buddy, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 30, new String[] {
			buddy
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Fetches full contact list.
	 * 
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendFetchAll(ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 4, null, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a poll request.
	 * 
	 * @param interval The poll interval in seconds.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendPoll(String interval, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 5, new String[] {
			interval
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a type 6 request for the local buddy ID.
	 */
	public final void refreshPresence() {
		sendPing(getSelfId(), this, 666, false);
	}

	/**
	 * Pings server to flush any messages.
	 * 
	 * @param buddy The buddy ID.
	 * @param listener The message listener.
	 * @return The message ID for matching server responses.
	 */
	public final int sendPing(String buddy, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 6, new String[] {
			buddy
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a type 7 request.
	 * 
	 * @return The message ID for matching server responses.
	 */
	public final int sendLogout(ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 7, null, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a sync request.
	 * 
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendSync(ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 8, null, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a request with a numeric value.
	 * 
	 * @param buddy The buddy.
	 * @param increment The value.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int sendWithValue(String buddy, int increment, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 31, new String[] {
			buddy
		}, new int[] {
			increment
		}, null, null), listener, call, retry);
	}

	// //////////////////////////////////////////////////////////////////////////
	// GROUPS
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Creates group
	 * 
	 * @param name Group name
	 * @param groupId Group identifier
	 * @param displayName Group display name
	 * @param list Buddy IDs
	 * @param message Welcome message
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendCreateGroup(String name, String groupId, String displayName, String[] list, String message, ChatListener listener, int call,
	        boolean retry) {
		return sendRequest(new Request((short) 11, new String[] {
			name, groupId, displayName, message
		}, null, null, new Object[] {
			list
		}), listener, call, retry);
	}

	/**
	 * Update group properties
	 * 
	 * @param listener Listener for invocation events
	 * @param call The call being made.
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendUpdateGroup(String groupId, String groupAlias, String groupName, String groupWelcome, boolean topicEnabled,
	        ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 12, new String[] {
			groupId, groupAlias, groupName, groupWelcome
		}, null, new boolean[] {
			topicEnabled
		}, null), listener, call, retry);
	}

	/**
	 * Adds a buddy to a nickname list.
	 * 
	 * @param group The group.
	 * @param nickname The nickname.
	 * @param contactId The contact ID.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int addNickname(String group, String nickname, String contactId, ChatListener listener, int call, boolean retry) {
		return sendNickOp("AddNickList", group, nickname, contactId, listener, call, retry);
	}

	/**
	 * Sets self discoverability.
	 * 
	 * @param buddy The buddy ID.
	 * @param discoverable Whether to allow discovery.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendSetPrivacy(String buddy, boolean discoverable, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 33, new String[] {
			buddy
		}, null, new boolean[] {
			discoverable
		}, null), listener, call, retry);
	}

	/**
	 * Sets blocked status for specified buddy
	 * 
	 * @param buddy Buddy ID.
	 * @param block Flag indicating status
	 * @param listener Listener for invocation events
	 * @param call The call being made.
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendSetBlock(String buddy, boolean block, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 34, new String[] {
			buddy
		}, null, new boolean[] {
			block
		}, null), listener, call, retry);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Subscription services
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Removes a buddy from a nickname list.
	 * 
	 * @param group The group.
	 * @param nickname The nickname.
	 * @param contactId The contact ID.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int removeNickname(String group, String nickname, String contactId, ChatListener listener, int call, boolean retry) {
		return sendNickOp("RemoveNickList", group, nickname, contactId, listener, call, retry);
	}

	/**
	 * Sends a nickname list operation.
	 * 
	 * @param action The list action.
	 * @param group The group.
	 * @param nickname The nickname.
	 * @param contactId The contact ID.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	private final int sendNickOp(String action, String group, String nickname, String contactId, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 13, new String[] {
		        action, Prefs.escapeName(group), nickname, contactId
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a type 14 request for the specified buddy.
	 * 
	 * @param buddy The buddy ID.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendDeleteEntry(String buddy, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 14, new String[] {
			Prefs.escapeName(buddy)
		}, null, null, null), listener, call, retry);
	}

	// //////////////////////////////////////////////////////////////////////////
	// MOBILE
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Publishes presence settings.
	 * 
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendRegister(String defaultSetting, String propertyPermissions, String notifyOnlinePresence, String publishOnlyPermittedUsers,
	        String shareProviderName, boolean publishUserName, String optedIn, boolean publishPresenceAvailable, boolean publish2WayMessaging,
	        boolean enable2WayMessaging, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 15, new String[] {
		        defaultSetting, propertyPermissions, notifyOnlinePresence, publishOnlyPermittedUsers, shareProviderName, optedIn
		}, null, new boolean[] {
		        publishUserName, publishPresenceAvailable, publish2WayMessaging, enable2WayMessaging
		}, null), listener, call, retry);
	}

	/**
	 * Requests user nickname
	 * 
	 * @param nickName Nickname to request
	 * @param userId Actual identity of user
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendSetNick(String nickName, String userId, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 16, new String[] {
		        nickName, Prefs.escapeName(userId)
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a request for the specified contacts.
	 * 
	 * @param buddy The buddy Id.
	 * @param list The contacts.
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int sendWithList(String buddy, String[] list, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 18, new String[] {
			buddy
		}, null, null, new Object[] {
			normalizeAll(list)
		}), listener, call, retry);
	}

	/**
	 * Sends status update; for call 3 the second value is kept for the reply.
	 * 
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendStatusChange(String statusValue, String statusNote, String publicNote, String privateLocation, String ownerNick,
	        ChatListener listener, int call, boolean retry) {
		Request requested = new Request((short) 19, new String[] {
		        statusValue, statusNote, publicNote, privateLocation, ownerNick
		}, null, null, null);

		int val = sendRequest(requested, listener, call, retry);
		// Only call 3 stores the note under the request id; onResponse removes it when the reply
		// arrives.
		if (call == 3) {
			// include to hinge action to response
			pendingActions.put(requested.requestId, statusNote);
		}
		return val;
	}

	/**
	 * Sends heartbeat message.
	 * 
	 * @param listener The listener.
	 * @param call The call being made.
	 * @param retry Whether to retry.
	 * @return The message ID.
	 */
	public final int sendHeartbeat(ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 20, null, null, null, null), listener, call, retry);
	}

	/**
	 * Sends a flagged request.
	 * 
	 * @param me The first flag.
	 * @param them The second flag.
	 * @param id The ID.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	private final int sendFlagged(boolean me, boolean them, String id, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 21, new String[] {
			id
		}, null, new boolean[] {
		        me, them
		}, null), listener, call, retry);
	}
	/**
	 * Subscribes to presence notifications.
	 * 
	 * @param id The ID.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendSubscribe(String id, ChatListener listener, int call, boolean retry) {
		return sendFlagged(true, true, id, listener, call, retry);
	}
	/**
	 * Removes presence subscription.
	 * 
	 * @param id The ID.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendUnsubscribe(String id, ChatListener listener, int call, boolean retry) {
		return sendFlagged(true, false, id, listener, call, retry);
	}

	/**
	 * Joins conference.
	 * 
	 * @param groupId Group identifier
	 * @param ownerId The second value.
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendJoinRoom(String groupId, String ownerId, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 22, new String[] {
			groupId, ownerId
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Sends chat message.
	 * 
	 * @param recipient The recipient.
	 * @param sender The sender.
	 * @param text The text message.
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendMessage(String recipient, String sender, String text, String mediatype, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 23, new String[] {
		        recipient, sender, text, mediatype
		}, null, null, null), listener, call, retry);
	}

	// //////////////////////////////////////////////////////////////////////////
	// INTERFACE METHODS
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Searches by specified criteria.
	 * 
	 * @return The message ID.
	 */
	public final int sendSearch(String max, String filter, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 25, new String[] {
			max, filter
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Fetches profile data.
	 * 
	 * @param max The value.
	 * @param listener The message listener.
	 * @param call The call being made.
	 * @return The message ID.
	 */
	public final int sendFetchProfile(String max, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 26, new String[] {
			max
		}, null, null, null), listener, call, retry);
	}

	/**
	 * Requests subscription list.
	 * 
	 * @param listener Listener for invocation events
	 * @param call Command code
	 * @param retry Whether to retry unhandled messages
	 * @return The message ID.
	 */
	public final int sendGetSubscriptions(String startIndex, String blockedDisplayName, ChatListener listener, int call, boolean retry) {
		return sendRequest(new Request((short) 27, new String[] {
		        startIndex, blockedDisplayName
		}, null, null, null), listener, call, retry);
	}

	/**
	 * The block list is kept on the server as a list, but is no group of contacts.
	 */
	public final String getExcludedGroup() {
		return "~PEP1.0_blocklist";
	}

	/**
	 * The group choice of a new contact leaves out the same list.
	 */
	public final String getDefaultGroup() {
		return getExcludedGroup();
	}

	public final int getIdleSeconds() {
		// checkAutoAway compares this value with autoAwayTimeout.
		return app.idleSeconds;
	}

	/**
	 * Whether either connection release option is enabled.
	 */
	public final boolean isPushEnabled() {
		// Flag 136 gates checkIdleDisconnect and flag 137 gates the keep-alive.
		return (Prefs.getFlag((short) 136) ||
				Prefs.getFlag((short) 137));
	}

}
