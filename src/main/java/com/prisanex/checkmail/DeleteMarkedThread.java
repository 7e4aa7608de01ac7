/*
 * Runs on a worker thread and removes marked messages from POP3 servers. accountSpecs and
 * messageLists are parallel arrays: entry i of each belongs to the same account, so messageLists
 * must be at least as long as accountSpecs. Each account gets its own connection, which logs in
 * only when a marked message is found. Before each DELE, the message's identity is checked with
 * TOP or UIDL. The activity hears of each deletion through incrementProgress and of the end
 * through finishDelete.
 */
package com.prisanex.checkmail;

import java.net.UnknownHostException;

/**
 * For each account, deletes the messages whose list entries start with "1;" and have three fields,
 * then calls finishDelete once.
 */
class DeleteMarkedThread extends Thread {
	
	private final boolean exit;
	private final String[] accountSpecs, messageLists;
	private final MainActivity activity;

	DeleteMarkedThread(MainActivity activity, boolean exit, 
						String[] accountSpecs, String[] messageLists) {
		this.activity = activity;
		this.exit = exit;
		this.accountSpecs = accountSpecs;
		this.messageLists = messageLists;
	}
	
	/**
	 * Returns true only when connect, USER and PASS all succeed. A spec with fewer than six
	 * semicolon-separated fields, or any exception, gives false.
	 */
	private boolean login(Pop3Connection client, String accountSpec) {
		boolean result = false;
		try {
			String[] split = accountSpec.split(";");
			if (split.length > 5) {
				String user = split[1];
				String password = split[2];
				String serverName = split[3];
				boolean useSsl = split[4].startsWith("1");
				// The default port follows the SSL flag, 995 or 110. An unparsable sixth field
				// keeps that default, so "Home;joe;pw;host;1;x" connects to port 995.
				int port = useSsl ? 995 : 110;
				try {
					port = Integer.parseInt(split[5]);
				} catch (NumberFormatException nfe) {}
				try {
					result = client.connect(serverName, useSsl, port);
				} catch (Exception e) {
					result = false;
				}
				if (!result) {
					return false;
				}
				result = client.sendCommand("USER " + user);
				if (!result) {
					return false;
				}
				result = client.sendCommand("PASS " + password);
				if (!result) {
					return false;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public void run() {
		for (int i=0; i < accountSpecs.length; i++) {
			// A new connection for each account keeps one server's session from carrying into the
			// next.
			Pop3Connection client = new Pop3Connection();
			boolean needLogin = true;
			// Each record is one line. Lines that do not start with "1;", or that lack exactly
			// three fields, are skipped.
			String[] records = messageLists[i].split("\n");
			for (String record : records) {
				if (record.startsWith("1;")) {
					String[] fields = record.split(";");
					if (fields.length == 3) {
						// The last two space-separated tokens of the third field are the message
						// number and its identifier.
						String[] idFields = fields[2].split(" ");
						if (idFields.length >= 2) {
							// log in once, retrying on the next message until it succeeds
							if (needLogin) {
								if (!login(client, accountSpecs[i]))
									continue;
								needLogin = false;
							}
							try {
								String messageId = null;
								// TOP with 0 lines asks for the headers only. The first element of
								// the reply is then searched for a Message-ID header.
								if (client.sendCommand("TOP " + idFields[idFields.length-2] + " 0")) {
									String[] lines = client.readMultiLine();
									messageId = MessageParser.decodeHeader("message-id:", lines[0], false);
								} else
									continue;
								// Identity is rebuilt as in MailCheckThread; DELE is sent only
								// when it still matches, so a renumbered message is never deleted.
								if (messageId.length() == 0) {
									// Without a Message-ID, the last space-separated token of the
									// UIDL reply serves as the identity.
									if (client.sendCommand("UIDL " + idFields[idFields.length-2])) {
										String uid = client.getLastResponse();
										String[] uidFields = uid.split(" ");
										if (uidFields.length > 1)
											messageId = uidFields[uidFields.length-1];
									} else
										continue;
								} else
									messageId = messageId.replace(' ', '_');
								if (messageId.compareTo(idFields[idFields.length-1]) == 0) {
									// Under POP3, DELE only marks the message; the server removes
									// it when the session ends.
									client.sendCommand("DELE " + idFields[idFields.length-2]);
									activity.incrementProgress();
								}
							} catch (UnknownHostException uhe) {
								continue;
							} catch (Exception e) {
								continue;
							}
						}
					}
				}
			}
			// Also closes a connection whose login failed; with none open it does nothing.
			client.disconnect();
		}
		// Runs even when no message was deleted.
		activity.finishDelete(exit);
	}

}
