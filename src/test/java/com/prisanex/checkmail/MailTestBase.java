/*
 * Each test gets a new GreenMail server, started before and stopped after it, with one user,
 * joe/secret, whose mailbox ACCOUNT points at. Messages are delivered straight into that mailbox,
 * and start saves accounts and brings up a fresh MainActivity. settle waits until the worker
 * threads and the main looper are both idle, so screen asserts see finished results. Screen text
 * is gathered by walking the view tree from rootLayout.
 */
package com.prisanex.checkmail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** A GreenMail server on loopback with one user, and helpers that drive MainActivity against it. */
abstract class MailTestBase {

	/**
	 * The stored account form is name;user;password;server;ssl flag;port, here with SSL off and
	 * the plain POP3 test port.
	 */
	static final String ACCOUNT = "Test;joe;secret;127.0.0.1;0;" + ServerSetupTest.POP3.getPort();

	ServerSetup[] servers = { ServerSetupTest.POP3 };
	GreenMail mail;
	GreenMailUser user;

	@Before
	public void startServer() {
		mail = new GreenMail(servers);
		mail.start();
		user = mail.setUser("joe@example.com", "joe", "secret");
	}

	@After
	public void stopServer() {
		mail.stop();
	}

	/** Delivers a message dated hoursAgo before now; extra holds more header lines, each ending in CRLF. */
	void deliver(String subject, String body, int hoursAgo, String extra) throws Exception {
		// A US locale keeps day and month names readable whatever the JVM's default. For example,
		// hoursAgo 48 moves the date back 172800000 ms.
		String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
		String raw = "From: Ann <ann@example.com>\r\nTo: joe@example.com\r\nSubject: " + subject + "\r\nDate: " + date
				+ "\r\n" + extra + "Content-Type: text/plain; charset=us-ascii\r\n\r\n" + body + "\r\n";
		deliver(raw);
	}

	/** Delivers a message given as its raw text. */
	void deliver(String raw) throws Exception {
		// ISO-8859-1 turns each char up to U+00FF into one byte, so the raw text reaches the
		// parser unchanged.
		user.deliver(new MimeMessage(Session.getInstance(System.getProperties()),
				new ByteArrayInputStream(raw.getBytes("ISO-8859-1"))));
	}

	void deliver(String subject, int hoursAgo) throws Exception {
		deliver(subject, "Body of " + subject, hoursAgo, "Message-ID: <" + subject.replace(' ', '.') + "@example.com>\r\n");
	}

	/** Stores the accounts as the app does, then starts MainActivity afresh and lets its checks finish. */
	static MainActivity start(String accounts) throws InterruptedException {
		// A throwaway activity is used only to save the accounts; the second activity starts with
		// them already stored.
		Robolectric.buildActivity(MainActivity.class).setup().get().saveAccounts(accounts);
		settle();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Joins the app's worker threads and runs what they posted, until neither is left. */
	static void settle() throws InterruptedException {
		// The loop repeats until one pass finds neither a worker nor pending main-thread work,
		// because posted work may start new workers and finished workers may post more.
		for (boolean busy = true; busy;) {
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof MailCheckThread || t instanceof DeleteMarkedThread) {
					// Each join waits at most 20 s. The thread still counts as busy, so the loop
					// looks again.
					t.join(20000);
					busy = true;
				}
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			if (!looper.isIdle()) {
				looper.idle();
				busy = true;
			}
		}
	}

	static String screenText(MainActivity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.rootLayout, sb, null);
		return sb.toString();
	}

	/** The first TextView on screen whose text contains part, or null. */
	static TextView findText(MainActivity activity, String part) {
		TextView[] found = new TextView[1];
		// A one-element array lets the lambda record the first match.
		collect(activity.rootLayout, new StringBuilder(), v -> {
			if (found[0] == null && v.getText().toString().contains(part))
				found[0] = v;
		});
		return found[0];
	}

	/**
	 * Walks depth-first in child order, so the text comes out in screen order, with each
	 * TextView's text followed by a newline.
	 */
	private static void collect(View v, StringBuilder sb, java.util.function.Consumer<TextView> each) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
			if (each != null)
				each.accept((TextView) v);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb, each);
	}
}
