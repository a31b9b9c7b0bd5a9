/*
 * Holds up to two chat sessions for an account and starts a connection scheduler when the account
 * is constructed. It can also run a fixed-rate timer that, while any session is active, calls
 * checkAutoAway on each active session that is not in the foreground. The timer cancels itself
 * once no session is active or a Prefs flag is set. startTimer and stopTimer are synchronized, and
 * a second startTimer call is ignored while a timer is running.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class Account {
	/**
	 * Elements are ChatSession objects, and a null slot is free. The other methods cast every
	 * non-null element to ChatSession.
	 */
	public Object slots[];
	private Timer timer;
	public final ConnectionManager scheduler;
	
	public Account() {
		slots = new Object[2];
		timer = null;
		scheduler = ConnectionManager.getInstance(this);
		scheduler.start();
	}
	
	public final void stopScheduler() {
		scheduler.stop();
	}
	
	public final boolean allClosed() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null)
				continue;
			if (((ChatSession)slots[i]).isActive())
				return false;
		}
		return true;
	}
	
	public final boolean hasOpenChannel(String id) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && ((ChatSession)slots[i]).getSelfId().equals(id) && 
					((ChatSession)slots[i]).isActive())
				return true;
		}
		return false;
	}
	
	/**
	 * When both slots are taken, the channel is dropped without an error.
	 */
	public final void addChannel(ChatSession channel) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = channel;
				break;
			}
		}
	}
	
	public final synchronized void startTimer(int interval) {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public Account account;
				
				{
					account = Account.this;
				}
				
				public final void run() {
					boolean flag = true;
					// stopTimer only cancels future runs, so the loop below still runs for this
					// tick.
					if (account.allClosed() || Prefs.getFlag((short) 14))
						account.stopTimer();
					for (int i = 0; i < account.slots.length; i++) {
						if (account.slots[i] == null)
							continue;
						if (((ChatSession)account.slots[i]).isActive()) {
							flag = false;
							if (!((ChatSession)account.slots[i]).foreground)
								((ChatSession)account.slots[i]).checkAutoAway();
						}
					}
					
					if (flag)
						account.stopTimer();
				}
			}, interval, interval);
		}
	}
	
	/**
	 * Saves the state of every session, as the MIDlet does before it is destroyed.
	 */
	public final void save() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null)
				((ChatSession)slots[i]).flushState();
		}
	}
	
	public final synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
