/*
 * Holds one keep-alive connection's target host, socket, streams and state: 0 closed, 1
 * connecting, 2 connected, as Notifier sets them. When its type is 10, it runs Notifier's
 * keepAlive loop on its own thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

public final class NotifierWorker extends WorkerTask {
	private DataOutputStream output;
	private DataInputStream input;
	public String hostId;
	public String address;
	public int port;
	public int state;
	public StreamConnection connection;
	private final Notifier owner;
	
	public NotifierWorker(Notifier notifier, int type) {
		super(type);
		owner = notifier;
		state = 0;
	}
	
	public final void run() {
		// Any other type makes run return at once.
		switch (type) {
			case 10:
				Notifier.runWorker(owner ,this);
				break;
		}
	}
	
	/**
	 * These static accessors let Notifier reach the private streams. Each setter returns the value
	 * it stores.
	 */
	public static final DataOutputStream setOutput(NotifierWorker notifierworker, DataOutputStream dataoutputstream) {
		notifierworker.output = dataoutputstream;
		return dataoutputstream;
	}
	
	public static final DataInputStream setInput(NotifierWorker notifierworker, DataInputStream datainputstream) {
		notifierworker.input = datainputstream;
		return datainputstream;
	}
	
	public static final DataOutputStream getOutput(NotifierWorker notifierworker) {
		return notifierworker.output;
	}
	
	public static final DataInputStream getInput(NotifierWorker notifierworker) {
		return notifierworker.input;
	}
}
