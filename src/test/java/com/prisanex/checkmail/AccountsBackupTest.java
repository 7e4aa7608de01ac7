/*
 * Robolectric tests of the accounts dialog, covering adding, editing, reordering, deleting and
 * saving accounts, reading an older stored form, and the password-guarded backup dialog. The tests
 * drive the dialogs through their views and menu item ids. They read results back from the
 * AccountsDialog fields and from the main screen's text. settle is called after anything that may
 * start a mail check, so that posted results reach the screen before the asserts.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsBackupTest extends MailTestBase {

	/**
	 * A second account with SSL off and port 110, used to check ordering and the backup text. Its
	 * mail is never asserted.
	 */
	private static final String SECOND = "Second;ann;pw;127.0.0.1;0;110";

	/**
	 * Menu item 0 of the main activity opens the accounts dialog, which then becomes the latest
	 * dialog shown.
	 */
	private static AccountsDialog openAccounts(MainActivity main) {
		shadowOf(main).clickMenuItem(0);
		return (AccountsDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Selects an AccountsDialog menu item by id and returns whatever dialog that opened. The tests
	 * below use item 2 to ask for a delete, 4 to move down and 5 to ask for the backup password.
	 */
	private static Dialog menu(AccountsDialog accounts, int item) {
		accounts.onMenuItemSelected(0, new RoboMenuItem(item));
		return ShadowDialog.getLatestDialog();
	}

	private static void setText(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Fills the edit dialog, checking that the SSL box flips the port, and presses its button. */
	private static void fill(Dialog edit, String name) {
		setText(edit, R.id.ab, name);
		setText(edit, R.id.ad, "joe");
		setText(edit, R.id.af, "secret");
		setText(edit, R.id.ah, "127.0.0.1");
		CheckBox ssl = edit.findViewById(R.id.aj);
		ssl.setChecked(true);
		assertEquals("995", ((EditText) edit.findViewById(R.id.al)).getText().toString());
		ssl.setChecked(false);
		assertEquals("110", ((EditText) edit.findViewById(R.id.al)).getText().toString());
		setText(edit, R.id.al, "3110");
		// R.id.an is the confirm button, used by both the edit dialog and the password dialog.
		edit.findViewById(R.id.an).performClick();
	}

	/** Presses Back on the accounts dialog and answers "Save changes?" if it is asked. */
	private static void back(AccountsDialog accounts, Boolean save) throws InterruptedException {
		// The reset keeps a confirmation left from an earlier step from being mistaken for one
		// raised by this Back press.
		ShadowAlertDialog.reset();
		accounts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A null save means no question is expected: the dialog must close at once when nothing
		// has changed.
		assertEquals(save == null, ask == null);
		if (save != null) {
			assertEquals("Save changes?", shadowOf(ask).getTitle().toString());
			ask.getButton(save ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		settle();
	}

	@Test
	public void accountsAreAddedEditedMovedAndSaved() throws Exception {
		// The message is delivered before any account exists, so it can appear only after the
		// saved accounts are checked.
		deliver("Hi", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(screenText(main).contains("Please setup accounts…"));
		AccountsDialog accounts = openAccounts(main);
		assertEquals("New account", accounts.accountList.getItemAtPosition(0));
		fill(menu(accounts, 1), "Work");
		fill(menu(accounts, 0), "Home");
		menu(accounts, 3);
		// Each saved line ends with 0 for SSL off and the typed port, in the form that login
		// splits on semicolons.
		assertArrayEquals(new String[] { "Home;joe;secret;127.0.0.1;0;3110", "Work;joe;secret;127.0.0.1;0;3110" },
				accounts.accounts);
		back(accounts, true);
		assertFalse(accounts.isShowing());
		String screen = screenText(main);
		assertTrue(screen, screen.indexOf("Home\n") >= 0 && screen.indexOf("Home\n") < screen.indexOf("Work\n"));
		assertTrue(screen, screen.contains("Subj: Hi"));
		// A fresh activity reads the saved accounts back, which shows that the order survived
		// storage and not just the in-memory array.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		screen = screenText(main);
		assertTrue(screen, screen.indexOf("Home\n") >= 0 && screen.indexOf("Home\n") < screen.indexOf("Work\n"));
	}

	@Test
	public void deleteAndMoveDownAreDroppedWithoutSaving() throws Exception {
		MainActivity main = start(ACCOUNT + "\n" + SECOND);
		AccountsDialog accounts = openAccounts(main);
		// With no edits, Back closes without asking.
		back(accounts, null);
		assertFalse(accounts.isShowing());
		accounts = openAccounts(main);
		menu(accounts, 4);
		assertArrayEquals(new String[] { SECOND, ACCOUNT }, accounts.accounts);
		menu(accounts, 2);
		assertEquals("Delete selected item?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the main looper run anything the button posted before the array is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { SECOND }, accounts.accounts);
		// Answering No discards both the move and the delete, so a fresh activity still lists Test
		// before Second.
		back(accounts, false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		String screen = screenText(main);
		assertTrue(screen, screen.indexOf("Test\n") >= 0 && screen.indexOf("Test\n") < screen.indexOf("Second\n"));
	}

	@Test
	public void olderTwoLettersACharacterDataIsRead() throws Exception {
		// Builds the older stored form, where each character becomes two letters: 'A' plus its low
		// four bits, then 'A' plus the rest. For example, 'O' (0x4F) becomes "PE".
		StringBuilder old = new StringBuilder();
		for (char c : ACCOUNT.replace("Test", "Old").toCharArray())
			old.append((char) ('A' + (c & 15))).append((char) ('A' + (c >> 4)));
		// commit writes synchronously, so the value is stored before the activity starts and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
				.putString("data", old.toString()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		String screen = screenText(main);
		assertTrue(screen, screen.contains("Old\n") && screen.contains("no new messages"));
	}

	@Test
	public void backupShowsCopiesAndAppliesTheAccountLines() throws Exception {
		AccountsDialog accounts = openAccounts(start(ACCOUNT + "\n" + SECOND));
		// The backup dialog opens only after the password dialog: "secret" is accepted here and
		// "guess" is refused in the next test.
		Dialog password = menu(accounts, 5);
		setText(password, R.id.au, "secret");
		password.findViewById(R.id.an).performClick();
		Dialog backup = ShadowDialog.getLatestDialog();
		assertTrue(backup instanceof BackupDialog);
		EditText text = backup.findViewById(R.id.ap);
		// The backup text is every account line, each followed by a newline.
		assertEquals(ACCOUNT + "\n" + SECOND + "\n", text.getText().toString());
		backup.findViewById(R.id.aq).performClick();
		// R.id.aq copies the same text to the clipboard.
		ClipboardManager clipboard = accounts.activity.getSystemService(ClipboardManager.class);
		assertEquals(ACCOUNT + "\n" + SECOND + "\n", clipboard.getText().toString());
		// Applying an empty text through R.id.as is refused and leaves the dialog open.
		text.setText("");
		backup.findViewById(R.id.as).performClick();
		assertTrue(backup.isShowing());
		text.setText(SECOND + "\n");
		// A non-empty text replaces the whole list, here with SECOND alone.
		backup.findViewById(R.id.as).performClick();
		assertFalse(backup.isShowing());
		assertArrayEquals(new String[] { SECOND }, accounts.accounts);
	}

	@Test
	public void backupRefusesAWrongPassword() throws Exception {
		AccountsDialog accounts = openAccounts(start(ACCOUNT));
		Dialog password = menu(accounts, 5);
		setText(password, R.id.au, "guess");
		password.findViewById(R.id.an).performClick();
		assertEquals("incorrect password", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof BackupDialog);
	}
}
