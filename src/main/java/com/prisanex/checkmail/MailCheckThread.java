/*
 * Checks one POP3 account on a background thread and reports to MainActivity only by posting
 * MailEvent messages to its handler. run logs in through connectAndLogin, then fetches message
 * headers newest first with TOP, parses each one with MessageParser and posts it with an
 * identifier record. pendingCount selects the mode: -1 is a first check that reads STAT and stops
 * at old mail or after ten messages, while any other value resumes downward from that message
 * number in batches of at most five. The cancelled flag, set from outside, is polled between
 * server round trips so the thread can disconnect and return without sending its finish event.
 */
package com.prisanex.checkmail;

import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

class MailCheckThread extends Thread {

	final MainActivity activity;
	/**
	 * Included in every event so the activity can tell which account the event belongs to.
	 */
	final int accountId;
	private final Pop3Connection client;
	/**
	 * Polled after login, after STAT and after each TOP or UIDL; once it is true, the thread
	 * disconnects and posts nothing more.
	 */
	boolean cancelled = false;
	/**
	 * -1 means a first check; otherwise it is the highest message number still to load, and run
	 * updates it when it stops early so the link can resume.
	 */
	int pendingCount;
	/**
	 * Same six-field ';' record format that AccountsDialog keeps.
	 */
	private final String accountData;
	
	MailCheckThread(MainActivity activity, int accountId, String accountData,
					int pendingCount) {
		this.activity = activity;
		this.accountId = accountId;
		this.accountData = accountData;
		this.pendingCount = pendingCount;
		client = new Pop3Connection();
	}
	
	/**
	 * The status is parsed as HTML and sent as a type-1 event, the code every progress and error
	 * line here uses.
	 */
	private void postStatus(String status) {
		Message m = new Message();
		m.obj = new MailEvent(
				1, accountId, Html.fromHtml(status), null, null);
		activity.handler.sendMessage(m);
	}
	
	private boolean connectAndLogin() {
		boolean result = false;
		try {
			String[] split = accountData.split(";");
			// Records with fewer than six fields, for example one whose empty port was dropped by
			// split, fail with no status posted.
			if (split.length <= 5)
				return false;
			String user = split[1];
			String password = split[2];
			String serverName = split[3];
			boolean useSsl = split[4].startsWith("1");
			// The default is 995 with SSL and 110 without; it stays only when field 5 is not a
			// number, for example "pop".
			int port = useSsl ? 995 : 110;
			try {
				port = Integer.parseInt(split[5]);
			} catch (NumberFormatException nfe) {
			}
			try {
				// Any exception from connect is handled the same way as a refused connection.
				result = client.connect(serverName, useSsl, port);
			} catch (Exception e) {
			}
			if (!result) {
				postStatus("can't establish connection");
				return false;
			}
			postStatus("sending user name\u2026");
			result = client.sendCommand("USER " + user);
			if (!result) {
				postStatus("incorrect user name");
				return false;
			}
			postStatus("sending password\u2026");
			result = client.sendCommand("PASS " + password);
			if (!result) {
				postStatus("incorrect password");
				return false;
			}
			// STAT is sent only on a first check; a resumed pass already knows which message
			// numbers to fetch. run reads its reply later through getLastResponse.
			if (pendingCount == -1) {
				postStatus("checking mail\u2026");
				result = false;
				try {
					result = client.sendCommand("STAT");
				} catch (Exception e) { }
				if (!result) {
					postStatus("can't read mail from server");
					return false;
				}
			}
		} catch (UnknownHostException uhe) {
			postStatus("can't connect to server");
			return false;
		} catch (IOException ioe) {
			postStatus("can't read data from server");
			return false;
		} catch (Exception e) {
			postStatus(e.toString());
			return false;
		}
		return true;
	}
	
	private boolean isRecent(String line) {
		boolean result;
		String dateStr = MessageParser.decodeHeader("date:", line, false);
		// A message without a Date header, or with one that Date cannot read, counts as recent;
		// otherwise it must be dated within the last 24 hours.
		if (dateStr.length() == 0)
			result = true;
		else {
			// The moment exactly one day ago; 24*60*60*1000 = 86,400,000 ms fits in an int.
			Date today = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
			try {
				Date messageDate = new Date(dateStr);
				result = today.before(messageDate);
			} catch (IllegalArgumentException iae) {
				result = true;
			}
		}
		return result;
	}
	
	public void run() {
		boolean moreToLoad = false;
		String last = null;
		try {
			if (connectAndLogin()) {
				if (cancelled) {
					client.disconnect();
					return;
				}
				// m counts down from the newest message to fetch; firstIndex is the lowest to
				// fetch; lastIndex is the message count on a first check and the batch size
				// otherwise.
				int m = pendingCount, msgCount = 0, firstIndex = 0, lastIndex = 0;
				last = client.getLastResponse();
				if (pendingCount == -1) {
					// The STAT reply reads "+OK count size", so split[1] is the message count and
					// split[2] the total size in bytes.
					String[] split = last.split(" ");
					msgCount = Integer.parseInt(split[1]);
					int sizeBytes = Integer.parseInt(split[2]);
					m = msgCount;
					firstIndex = 1;
					lastIndex = msgCount;
					if (msgCount == 0)
						postStatus("no new messages");
					else {
						// Adding 512 before dividing by 1024 rounds to the nearest unit: 1536
						// bytes gives 2048/1024 = 2 Kb, and 3,000,000 bytes gives 2930 Kb, which
						// then becomes (2930+512)/1024 = 3 Mb.
						sizeBytes += 512;
						int sizeKbytes = sizeBytes / 1024;
						String message = msgCount + " message" + (msgCount > 1 ? "s" : "") + ", ";
						if (sizeKbytes < 1000)
							message = message + sizeKbytes + " Kb";
						else {
							sizeKbytes += 512;
							sizeKbytes /= 1024;
							message = message + sizeKbytes + " Mb";
						}
						Message msg = new Message();
						msg.obj = new MailEvent(2,
								accountId, Html.fromHtml(message), null, null);
						activity.handler.sendMessage(msg);
					}
				} else {
					// For example, pendingCount 12 gives firstIndex 8 and lastIndex 5, so messages
					// 12 down to 8 load; 3 gives firstIndex 1 and lastIndex 3; 0 gives lastIndex
					// 0, so nothing loads.
					firstIndex = pendingCount - 4;
					if (firstIndex < 1)
						firstIndex = 1;
					lastIndex = pendingCount - firstIndex + 1;
				}
				
				/*
				 * to check the mail, load messages one by one
				 * starting from the last
				 */
				if (cancelled) {
					client.disconnect();
					return;
				}
				if (lastIndex > 0) {
					postStatus("loading messages\u2026");
					while (m >= firstIndex) {
						// TOP asks for the headers plus activity.readLines body lines; a refused
						// command ends the loop and leaves m at that number, so the link resumes
						// there.
						if (!client.sendCommand("TOP " + m + " " + activity.readLines))
							break;
						String[] lines = client.readMultiLine();
						if (cancelled) {
							client.disconnect();
							return;
						}
						// on the first check, stop at messages older than a day or after ten messages
						if (pendingCount == -1 && (!isRecent(lines[0]) || m < lastIndex-9)) {
							moreToLoad = true;
							break;
						}
						String messageText;
						String mailTag = MessageParser.nextTag();
						String id = null;
						String messageId = MessageParser.decodeHeader(
								"message-id:", lines[0], false);
						// Spaces become underscores so the identifier stays the last
						// space-separated token after the message number, as DeleteMarkedThread
						// reads it.
						if (messageId.length() > 0)
							id = m + " " + messageId.replace(' ', '_');
						else if (client.sendCommand("UIDL " + m)) {
							// The whole UIDL reply line is stored as the identifier.
							id = client.getLastResponse();
							if (cancelled) {
								client.disconnect();
								return;
							}
						} else
							id = "empty-" + mailTag;
						messageText = MessageParser.parseMessage(
								lines, activity.limitText, client.lineCount < activity.readLines);
						// The record carries the same mailTag as the event, so the activity can
						// match the record to the message text it posts.
						String record = mailTag + ";" + id + ";0";
						Message msg = new Message();
						msg.obj = new MailEvent(
								3, accountId, Html.fromHtml(messageText), 
								record, mailTag);
						activity.handler.sendMessage(msg);
						m--;
					}
					// m still equals lastIndex only when the newest message was never posted,
					// because it was older than a day or its TOP was refused.
					if (pendingCount == -1 && m == lastIndex) {
						postStatus("no new messages today");
					}
					// Loading message 1 without stopping early means all mail is shown; otherwise
					// pendingCount keeps the next number so "show more" resumes there.
					if (m < 1 && !moreToLoad) {
						Message msg = new Message();
						msg.obj = new MailEvent(6,
								accountId, null, null, null);
						activity.handler.sendMessage(msg);
					} else {
						// For example, 25 messages stopping at 15 store 15, and the next pass
						// loads 15 down to 11.
						pendingCount = m;
						SpannableStringBuilder link = new SpannableStringBuilder(
								"show more messages");
						link.setSpan(new LinkSpan(new LoadMoreClickListener(this), 
								0xFF0000EE), 0, link.length(), 0);
						Message msg = new Message();
						msg.obj = new MailEvent(1,
								accountId, link, null, null);
						activity.handler.sendMessage(msg);
					}
				}
			}
		} catch (UnknownHostException uhe) {
			postStatus("can't connect to server");
		} catch (IOException ioe) {
			postStatus("can't read data from server");
		} catch (Exception e) {
			postStatus(e.toString());
		}
		// Reached after any outcome except a cancelled return; disconnect errors are ignored.
		try {
			client.disconnect();
		} catch (Exception e) {}
		// Exactly one type-4 event is sent per run that was not cancelled, including runs that
		// ended in an error.
		if (!cancelled) {
			Message m = new Message();
			m.obj = new MailEvent(4,
					accountId, null, null, null);
			activity.handler.sendMessage(m);
		}
	}


}
