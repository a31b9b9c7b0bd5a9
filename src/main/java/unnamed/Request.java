/*
 * Builds a request from an opcode plus arrays of string, int, boolean and object arguments, and
 * turns it into bytes through RemoteApi. Each opcode reads fixed positions in those arrays, so a
 * caller must fill them to match the case used in encode. Session opcodes 0 and 22 reuse a
 * non-empty first string as the request id. Other opcodes take a number from nextRequestId, which
 * is stored through Prefs.
 */
package unnamed;

import java.util.Random;

public final class Request extends ResponseRouter {
	public short opcode;
	public String requestId;
	private String strings[];
	private int ints[];
	private boolean flags[];
	private Object objects[];
	
	private Request() {
	}
	
	public Request(short opcode, String strings[], int ints[], boolean flags[], Object objects[]) {
		this.opcode = opcode;
		this.strings = strings;
		this.ints = ints;
		this.flags = flags;
		this.objects = objects;
		// Example: opcode 22 with strings {"abc","pw"} gets the id "abc". Opcode 5 with the same
		// strings, or opcode 22 with an empty first string, gets the next stored number instead.
		if (isSessionOpcode(this.opcode) && strings != null && strings.length > 0 && strings[0].length() > 0)
			requestId = strings[0];
		else
			requestId = nextRequestId();
	}
	
	/**
	 * Only the first request in the array is encoded; the rest are ignored. A null or empty array
	 * gives null.
	 */
	public final synchronized byte[] encode(Request[] requests, short channelType) {
		if (requests == null || requests.length == 0)
			return null;
		Request request = requests[0];
		byte[] buffer = null;
		RemoteApi remote = null;
		// Channel type 2 is the only one with an encoder; any other value returns null.
		if (channelType == 2)
			remote = new RemoteApi(request.requestId);
		if (remote == null)
			return null;
		// An opcode outside 0 to 34 matches no case and returns null. A missing or too-short
		// argument array throws when its case reads it.
		switch (request.opcode) {
			case 0:
				buffer = remote.sessionRequest(request.strings[0]);
				break;
			case 1:
				// Object slot 0 must hold a String array for opcodes 1, 11, 18 and 29.
				buffer = remote.recipientsRequest(request.strings[0], request.strings[1], (String[])request.objects[0], 
						request.strings[2], request.ints[0]);
				break;
			case 2:
				buffer = remote.toggleRequest(request.flags[0]);
				break;
			case 3:
				buffer = remote.flagRequest(request.strings[0], request.flags[0]);
				break;
			case 4:
				buffer = remote.statusRequest();
				break;
			case 5:
				buffer = remote.lookupRequest(request.strings[0]);
				break;
			case 6:
				buffer = remote.removeRequest(request.strings[0]);
				break;
			case 7:
				buffer = remote.listRequest();
				break;
			case 8:
				buffer = remote.closeRequest();
				break;
			case 9:
				buffer = remote.rangeRequest(request.strings[0], request.strings[1], request.ints[0],
						request.strings[2], request.ints[1]);
				break;
			case 10:
				buffer = remote.joinRequest(request.strings[0]);
				break;
			case 11:
				buffer = remote.inviteRequest(request.strings[0], request.strings[1], request.strings[2], 
						(String[])request.objects[0], request.strings[3]);
				break;
			case 12:
				buffer = remote.updateRequest(request.strings[0], request.strings[1], request.strings[2],
						request.strings[3], request.flags[0]);
				break;
			case 13:
				buffer = remote.renameRequest(request.strings[0], request.strings[1], request.strings[2], request.strings[3]);
				break;
			case 14:
				buffer = remote.leaveRequest(request.strings[0]);
				break;
			case 15:
				buffer = remote.profileRequest(request.strings[0], request.strings[1], request.strings[2], request.strings[3], 
						request.strings[4], request.flags[0], request.strings[5], request.flags[1], request.flags[2], request.flags[3]);
				break;
			case 16:
				buffer = remote.moveRequest(request.strings[0], request.strings[1]);
				break;
			case 17:
				buffer = remote.linkRequest(request.strings[0], request.strings[1]);
				break;
			case 18:
				buffer = remote.groupRequest(request.strings[0], (String[])request.objects[0]);
				break;
			case 19:
				buffer = remote.registerRequest(request.strings[0], request.strings[1], request.strings[2], request.strings[3],
						request.strings[4]);
				break;
			case 20:
				buffer = remote.refreshRequest();
				break;
			case 21:
				buffer = remote.optionsRequest(request.flags[0], request.flags[1], request.strings[0]);
				break;
			case 22:
				buffer = remote.loginRequest(request.strings[0], request.strings[1]);
				break;
			case 23:
				buffer = remote.messageRequest(request.strings[0], request.strings[1], request.strings[2], request.strings[3]);
				break;
			case 24:
				buffer = remote.fetchRequest(request.strings[0]);
				break;
			case 25:
				buffer = remote.replyRequest(request.strings[0], request.strings[1]);
				break;
			case 26:
				buffer = remote.deleteRequest(request.strings[0]);
				break;
			case 27:
				buffer = remote.addRequest(request.strings[0], request.strings[1]);
				break;
			case 28:
				buffer = remote.infoRequest(request.strings[0]);
				break;
			case 29:
				buffer = remote.broadcastRequest(request.strings[0], request.strings[1], (String[])request.objects[0]);
				break;
			case 30:
				buffer = remote.acceptRequest(request.strings[0]);
				break;
			case 31:
				buffer = remote.pageRequest(request.strings[0], request.ints[0]);
				break;
			case 32:
				buffer = remote.declineRequest(request.strings[0]);
				break;
			case 33:
				buffer = remote.blockRequest(request.strings[0], request.flags[0]);
				break;
			case 34:
				// Wraps the single string in a one-element array and passes false for the first
				// four settings.
				buffer = remote.settingsRequest(false, false, false, false, new String[]{request.strings[0]}, null, 
						request.flags[0]);
		}
		return buffer;
	}
	
	public static final boolean isSessionOpcode(short opcode) {
		return (opcode == 0 || opcode == 22);
	}
	
	// Increments the stored request number, wrapping at 999; seeds it randomly when none is stored.
	private static synchronized String nextRequestId() {
		int requestNum;
		if ((requestNum = Prefs.getInt((short) 2)) <= 0) {
			Random random = new Random();
			requestNum = random.nextInt();
			// Example: random 987654 keeps "654", which is above 500 and becomes 154, while
			// -123456 keeps "456". Random values from -999 to 999 skip this step and are stored as
			// drawn. A seeded id can therefore be zero or negative, which makes the next call seed
			// again.
			if (requestNum >= 1000 || requestNum <= -1000) {
				String s = Integer.toString(requestNum);
				requestNum = Integer.parseInt(s.substring(s.length() - 3));
				if (requestNum > 500)
					requestNum -= 500;
			}
		} else if (requestNum >= 999)
			requestNum = 1;
		else
			requestNum++;
		Prefs.setInt((short) 2, requestNum);
		return Integer.toString(requestNum);
	}
}
