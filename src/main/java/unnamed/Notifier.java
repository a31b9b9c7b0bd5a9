/*
 * Keeps socket keep-alive connections open for hosts while their chat sessions stay open. setFlags
 * with bit 1 set starts at most one worker thread per host id. Each thread runs keepAlive, which
 * connects through handshake, passes any text the server sends to the factory's report, pings
 * after five idle minutes, and reconnects 30 s after a failure. Connection state lives on each
 * NotifierWorker. The worker list and lastActivity are shared by all workers, and list changes are
 * made under this object's lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Tracks the keep-alive workers it has spawned; a worker leaves this list when its thread ends.
 */
public final class Notifier {
	private TaskFactory factory;
	private Account channels;
	private Vector workers;
	public int mode;
	/**
	 * One timestamp serves all workers. Zero means no handshake has succeeded and no text has been
	 * received yet, so no ping is due.
	 */
	private long lastActivity = 0L;
	
	static {
		String[] modes = {"ST", "STCP"};
	}
	
	public Notifier(TaskFactory taskfactory, Account account) {
		factory = taskfactory;
		channels = account;
		workers = new Vector();
	}
	
	public final synchronized void setFlags(int flags, String hostId, String address, int port) {
		mode = flags;
		if (mode != 0) {
			if ((mode & 1) != 0)
				startWorker(hostId, address, port);
		}
	}
	
	/**
	 * Nothing is closed unless bit 1 of flags is set.
	 */
	public final synchronized void closeMatching(int flags, String hostId, String address, int port) {
		// Each worker is tested the same way: its host id matches, or its state is not 0
		// (connecting or connected). Closing only drops its streams; the worker stays in the list,
		// and its thread reconnects on the next loop pass while its channel is open.
		NotifierWorker notifierworker = null;
		for (int k = 0; k < workers.size(); k++) {
			notifierworker = (NotifierWorker)workers.elementAt(k);
			if ((flags & 1) != 0 && (notifierworker.hostId.equals(hostId) || notifierworker.state != 0))
				closeWorker(notifierworker);
		}
		
	}
	
	private void reportError(String s, String s1) {
		factory.report(s, s1);
	}
	
	private synchronized void startWorker(String hostId, String address, int port) {
		NotifierWorker notifierworker = null;
		// If a type-10 worker is already listed for this host id, the call does nothing, so
		// repeated setFlags calls never start duplicates.
		for (int j = 0; j < workers.size(); j++) {
			notifierworker = (NotifierWorker)workers.elementAt(j);
			if (notifierworker.type != 10 || !notifierworker.hostId.equals(hostId))
				continue;
			return;
		}
		
		// The thread starts inside spawnWorker, but its final removeElement needs this object's
		// lock. startWorker holds that lock until the worker is added, so the entry cannot be
		// removed before it is added.
		notifierworker = spawnWorker(10, hostId, address, port);
		workers.addElement(notifierworker);
	}
	
	// Opens the socket and greets the server; the worker is closed again unless the reply is accepted.
	private synchronized void handshake(NotifierWorker notifierworker) {
		// Closing first discards any streams left from an earlier connection before a new one is
		// opened.
		closeWorker(notifierworker);
		boolean flag = true;
		String s = null;
		String s1 = notifierworker.address;
		String s2 = Integer.toString(notifierworker.port);
		if (!AppResources.isEmpty(s1))
			s = s1;
		if (s != null) {
			if (!AppResources.isEmpty(s2))
				s = s + ":" + s2;
		}
		if (s != null) {
			String s3 = "socket://" + s;
			try {
				// READ_WRITE is needed for both streams.
				StreamConnection streamconnection = (StreamConnection)Connector.open(s3, Connector.READ_WRITE);
				notifierworker.connection = streamconnection;
				NotifierWorker.setOutput(notifierworker, streamconnection.openDataOutputStream());
				String s4 = "HELO " + notifierworker.hostId;
				NotifierWorker.setInput(notifierworker, streamconnection.openDataInputStream());
				NotifierWorker.getOutput(notifierworker).write((s4 + "\r\n").getBytes());
				NotifierWorker.getOutput(notifierworker).flush();
				// Waits up to 30 s for a reply of at least four characters.
				s1 = readResponse(NotifierWorker.getInput(notifierworker), 30000, 4);
				if (!AppResources.isEmpty(s1) && (s1.toUpperCase().indexOf("OK") != -1 || s1.toUpperCase().indexOf("HELO") != -1)) {
					flag = false;
					lastActivity = System.currentTimeMillis();
				}
			} catch (IOException _ex) { }
		}
		if (flag)
			closeWorker(notifierworker);
	}
	
	// Polls the connection while the worker's channel stays open, pinging after five idle minutes.
	private void keepAlive(NotifierWorker notifierworker) {
		// The loop ends once the account is gone, no session is active, or this host has no active
		// session.
		while (channels != null && !channels.allClosed() && channels.hasOpenChannel(notifierworker.hostId)) {
			String s = "";
			boolean flag = false;
			try {
				// Null input means there is no live connection, either on the first pass or after
				// closeWorker. State 1 marks connecting.
				if (NotifierWorker.getInput(notifierworker) == null) {
					notifierworker.state = 1;
					handshake(notifierworker);
				}
				if (NotifierWorker.getInput(notifierworker) != null) {
					notifierworker.state = 2;
					// A zero timeout makes one read of only the bytes already available, so this
					// call does not wait for data.
					s = readResponse(NotifierWorker.getInput(notifierworker), 0, 0);
					if (!AppResources.isEmpty(s)) {
						reportError(s, notifierworker.hostId);
						lastActivity = System.currentTimeMillis();
					}
					long l;
					// Example: if the last activity was 301000 ms ago, that exceeds 300000, so a
					// PING is sent. lastActivity is reset before the reply arrives, which keeps
					// pings to at most one per five minutes across all workers.
					if (lastActivity != 0L)
						l = System.currentTimeMillis() - lastActivity;
					else
						l = 0;
					if (l > 300000L) {
						lastActivity = System.currentTimeMillis();
						NotifierWorker.getOutput(notifierworker).write("PING\r\n".getBytes());
						NotifierWorker.getOutput(notifierworker).flush();
						s = readResponse(NotifierWorker.getInput(notifierworker), 30000, 4);
						// A missing reply, or one with neither OK nor PING in it, marks the
						// connection as failed.
						flag = true;
						if (!AppResources.isEmpty(s) && (s.toUpperCase().indexOf("OK") != -1 || s.toUpperCase().indexOf("PING") != -1))
							flag = false;
					}
				} else {
					flag = true;
				}
				if (channels == null || channels.allClosed() || !channels.hasOpenChannel(notifierworker.hostId))
					break;
			} catch (IOException _ex) {
				flag = true;
			}
			try {
				if (flag) {
					// On failure the last text read is reported and the connection dropped. The
					// loop then waits 30 s, and the next pass reconnects.
					factory.report(s, notifierworker.hostId);
					closeWorker(notifierworker);
					Thread.sleep(30000L);
				} else {
					Thread.sleep(pollInterval());
				}
			} catch (InterruptedException _ex) { }
		}
		// Runs on every exit, including the break, so the thread ends with no open streams and no
		// list entry.
		closeWorker(notifierworker);
		synchronized (this) {
			workers.removeElement(notifierworker);
		}
	}
	
	/**
	 * Input, output and the connection are closed in separate try blocks, so a failure closing
	 * one still closes the others.
	 */
	public final synchronized void closeWorker(NotifierWorker notifierworker) {
		try {
			if (NotifierWorker.getInput(notifierworker) != null) {
				NotifierWorker.getInput(notifierworker).close();
				NotifierWorker.setInput(notifierworker, null);
			}
		} catch (IOException _ex) { }
		try {
			if (NotifierWorker.getOutput(notifierworker) != null) {
				NotifierWorker.getOutput(notifierworker).close();
				NotifierWorker.setOutput(notifierworker, null);
			}
		} catch (IOException _ex) { }
		try {
			if (notifierworker.connection != null) {
				notifierworker.connection.close();
				notifierworker.connection = null;
			}
		} catch (IOException _ex) { }
		notifierworker.state = 0;
	}
	
	/**
	 * Above 300 idle seconds it polls every 5 s, otherwise every 500 ms.
	 */
	private int pollInterval() {
		int i = factory.getIdleSeconds();
		if (i > 300)
			return 5000;
		else
			return 500;
	}
	
	// With a timeout, reads up to four times until at least minLength characters arrived; otherwise reads once.
	private String readResponse(DataInputStream datainputstream, int timeout, int minLength) throws IOException {
		String s = null;
		boolean flag = timeout != 0;
		// Example: a timeout of 30000 gives four reads with 7500 ms sleeps, about 30 s at most. If
		// the reply is still too short after the last read, it still sleeps once more.
		int k = flag ? 4 : 1;
		for (int l = 0; l < k; l++) {
			String s1 = null;
			int i1;
			if ((i1 = datainputstream.available()) > 0) {
				byte abyte0[] = new byte[i1];
				datainputstream.read(abyte0, 0, i1);
				// Decodes with the app's configured encoding. If nothing arrived, s1 stays null
				// and adds nothing to the result.
				s1 = new String(abyte0, AppResources.getEncoding());
			}
			if (s == null)
				s = s1;
			else if (s1 != null)
				s = s + s1;
			if (k > 1) {
				if (s != null && s.length() >= minLength)
					break;
				try {
					Thread.sleep(timeout / k);
				} catch (InterruptedException _ex) { }
			}
		}
		
		return s;
	}
	
	private NotifierWorker spawnWorker(int i, String s, String s1, int j) {
		NotifierWorker notifierworker = new NotifierWorker(this, i);
		notifierworker.hostId = s;
		notifierworker.address = s1;
		notifierworker.port = j;
		Thread thread = new Thread(notifierworker);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		return notifierworker;
	}
	
	/**
	 * Static bridge that lets NotifierWorker.run call the private keepAlive.
	 */
	public static final void runWorker(Notifier notifier, NotifierWorker notifierworker) {
		notifier.keepAlive(notifierworker);
	}
}
