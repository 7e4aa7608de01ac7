/*
 * End-to-end mail checks against GreenMail over plain POP3 and over POP3S. They cover the status
 * line, the preview of each message, the report of a wrong password and an SSL account. The
 * instance initializer runs before MailTestBase's @Before method, so both servers are started for
 * every test here.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** GreenMail's POP3S fails on the Conscrypt that Robolectric installs, so it stays off here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckMailTest extends MailTestBase {

	{
		servers = new ServerSetup[] { ServerSetupTest.POP3, ServerSetupTest.POP3S };
	}

	@Test
	public void startShowsStatusAndPreviewOfEachMessage() throws Exception {
		deliver("First hello", 1);
		deliver("Second hello", 0);
		// a zone name that Date cannot read
		deliver("Subject: Zoned hello\r\nDate: Mon, 14 Dec 2026 10:00:00 CEST\r\n\r\nHi\r\n");
		String screen = screenText(start(ACCOUNT));
		assertTrue(screen, screen.contains("Test\n"));
		// Three short messages together stay under a kilobyte, which is shown as 0 Kb.
		assertTrue(screen, screen.contains("3 messages, 0 Kb"));
		assertTrue(screen, screen.contains("From: Ann <ann@example.com>"));
		assertTrue(screen, screen.contains("Subj: First hello"));
		assertTrue(screen, screen.contains("Subj: Second hello"));
		assertTrue(screen, screen.contains("Text: Body of Second hello"));
		assertTrue(screen, screen.contains("Subj: Zoned hello"));
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		String screen = screenText(start(ACCOUNT.replace("secret", "wrong")));
		assertTrue(screen, screen.contains("incorrect password"));
	}

	@Test
	public void sslAccountShowsItsMail() throws Exception {
		// A trust-all default context lets the client accept the test server's certificate. It is
		// installed before start so the check's connection picks it up.
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new DummyTrustManager() }, null);
		SSLContext.setDefault(trustAll);
		deliver("Secure hello", 0);
		// The account spec has SSL flag 1 and the POP3S test port.
		String screen = screenText(start("Safe;joe;secret;127.0.0.1;1;" + ServerSetupTest.POP3S.getPort()));
		assertTrue(screen, screen.contains("Subj: Secure hello"));
	}
}
