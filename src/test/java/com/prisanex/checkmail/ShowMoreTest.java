/*
 * Tests how much mail a check shows at first, and the show-more link that loads the rest. The
 * first check shows only recent mail. Tapping the link's clickable span again and again reveals
 * all 16 messages, until the link disappears.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowMoreTest extends MailTestBase {

	@Test
	public void tappingShowMoreUntilItIsGoneShowsAllMessages() throws Exception {
		for (int i = 1; i <= 16; i++)
			deliver("Msg " + i, 0);
		MainActivity main = start(ACCOUNT);
		// Not all 16 appear at first; Msg 6 is already left out.
		assertFalse(screenText(main).contains("Subj: Msg 6\n"));
		TextView link;
		// At most five taps are made, so a link that never goes away ends the loop and fails the
		// asserts below.
		for (int taps = 0; taps < 5 && (link = findText(main, "show more messages")) != null; taps++) {
			((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
			settle();
		}
		String screen = screenText(main);
		assertNull(findText(main, "show more messages"));
		for (int i = 1; i <= 16; i++)
			assertTrue("Msg " + i + " in " + screen, screen.contains("Subj: Msg " + i + "\n"));
	}

	@Test
	public void firstCheckStopsAtMailOlderThanADay() throws Exception {
		// At 48 hours old, this message falls outside the first check, which the link then offers
		// to load.
		deliver("Old", 48);
		deliver("New", 0);
		String screen = screenText(start(ACCOUNT));
		assertTrue(screen, screen.contains("Subj: New"));
		assertFalse(screen, screen.contains("Subj: Old"));
		assertTrue(screen, screen.contains("show more messages"));
	}

	@Test
	public void emptyMailboxSaysSo() throws Exception {
		String screen = screenText(start(ACCOUNT));
		assertTrue(screen, screen.contains("no new messages"));
	}
}
