/*
 * Tests marking messages for deletion and the three places that act on marks: the Update link, the
 * first menu item and Back. Tapping a row toggles its mark, which shows in the row colour and in
 * the first menu item changing from Accounts… to Delete. Each place asks for confirmation first.
 * On yes, the marked messages are deleted on the GreenMail server.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarkDeleteUpdateTest extends MailTestBase {

	/**
	 * The trailing newline keeps a subject such as "A" from also matching longer subjects that
	 * start with it.
	 */
	private static TextView row(MainActivity main, String subject) {
		return findText(main, "Subj: " + subject + "\n");
	}

	private static String firstMenuItem(MainActivity main) {
		// Builds and prepares the menu the way the system would, so the title reflects the current
		// marks.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu.findItem(0).getTitle().toString();
	}

	/** Answers the newest confirmation and returns its title. */
	private static String answer(boolean yes) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		return title;
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tappingARowMarksAndUnmarksIt() throws Exception {
		deliver("A", 0);
		deliver("B", 0);
		MainActivity main = start(ACCOUNT);
		assertEquals("Accounts…", firstMenuItem(main));
		row(main, "A").performClick();
		// 0xFFFF5432 is the colour of a marked row, and 0xFF000000 the colour of an unmarked one.
		assertEquals(0xFFFF5432, row(main, "A").getCurrentTextColor());
		assertEquals("Marked for delete", ShadowToast.getTextOfLatestToast());
		assertEquals("Delete", firstMenuItem(main));
		row(main, "B").performClick();
		// Only the first mark shows a toast; marking B adds none.
		assertEquals(1, ShadowToast.shownToastCount());
		row(main, "A").performClick();
		row(main, "B").performClick();
		assertEquals(0xFF000000, row(main, "A").getCurrentTextColor());
		assertEquals("Accounts…", firstMenuItem(main));
	}

	@Test
	public void updateDeletesMarkedMessagesOnTheServer() throws Exception {
		deliver("Keep", 0);
		deliver("Drop", 0);
		deliver("Gone", 0);
		MainActivity main = start(ACCOUNT);
		row(main, "Drop").performClick();
		row(main, "Gone").performClick();
		findText(main, "Update").performClick();
		assertEquals("Delete 2 messages?", answer(true));
		// The second dialog shown is the progress dialog, and its count of 2 comes from one
		// incrementProgress per deleted message.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(2, progress.getProgress());
		assertFalse(progress.isShowing());
		// Only Keep is left on the server.
		assertEquals(1, mail.getReceivedMessages().length);
		String screen = screenText(main);
		assertTrue(screen, screen.contains("1 message, ") && screen.contains("Subj: Keep"));
		assertFalse(screen, screen.contains("Subj: Drop"));
	}

	@Test
	public void eachPlaceAsksAndFollowsTheAnswer() throws Exception {
		deliver("A", 0);
		MainActivity main = start(ACCOUNT);
		row(main, "A").performClick();
		findText(main, "Update").performClick();
		assertEquals("Delete 1 message?", answer(false));
		// Answering No at Update clears the marks, as the black row shows.
		assertEquals(0xFF000000, row(main, "A").getCurrentTextColor());
		row(main, "A").performClick();
		shadowOf(main).clickMenuItem(0);
		answer(false);
		// Answering No from the menu keeps the mark.
		assertEquals(0xFFFF5432, row(main, "A").getCurrentTextColor());
		back(main);
		answer(false);
		// Back with No still finishes the activity, without deleting anything.
		assertTrue(main.isFinishing());
		assertEquals(1, mail.getReceivedMessages().length);

		// A new start still finds the message, so it is marked again and deleted through the menu.
		main = start(ACCOUNT);
		row(main, "A").performClick();
		shadowOf(main).clickMenuItem(0);
		answer(true);
		assertEquals(0, mail.getReceivedMessages().length);
		assertTrue(screenText(main).contains("no new messages"));
		// Yes from the menu deletes and refreshes the list but does not close the activity.
		assertFalse(main.isFinishing());
	}

	@Test
	public void backWithYesDeletesAMessageWithoutMessageIdByItsUidlAndCloses() throws Exception {
		// Empty extra headers mean there is no Message-ID, so the delete thread matches the
		// message by its UIDL reply.
		deliver("NoId", "text", 0, "");
		MainActivity main = start(ACCOUNT);
		row(main, "NoId").performClick();
		back(main);
		answer(true);
		assertTrue(main.isFinishing());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void renumberedMessageIsLeftOnTheServer() throws Exception {
		deliver("One", 0);
		deliver("Two", 0);
		deliver("Three", 0);
		MainActivity main = start(ACCOUNT);
		row(main, "Two").performClick();
		// A second session deletes message 1, One, so Two becomes number 1 and the stored number 2
		// now points at Three. Three's identity does not match Two's, so no DELE is sent.
		Pop3Connection other = new Pop3Connection();
		other.connect("127.0.0.1", false, ServerSetupTest.POP3.getPort());
		other.sendCommand("USER joe");
		other.sendCommand("PASS secret");
		other.sendCommand("DELE 1");
		other.disconnect();
		back(main);
		answer(true);
		// Two and Three remain.
		assertEquals(2, mail.getReceivedMessages().length);
	}

	@Test
	public void updateWithoutMarksShowsNewMail() throws Exception {
		MainActivity main = start(ACCOUNT);
		// The message is delivered after the start, so only a fresh check from Update can show it.
		deliver("Later", 0);
		findText(main, "Update").performClick();
		settle();
		assertTrue(screenText(main).contains("Subj: Later"));
	}
}
