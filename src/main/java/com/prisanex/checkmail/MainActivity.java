/*
 * Main mail-check screen. onCreate restores the account list from an encoded string in the
 * activity's own preferences and reads display settings from the "aa" store. buildLayout then
 * creates a header and status group for each line of account text and starts one worker per
 * account. handleMessage applies worker events to those groups and collects records that the user
 * can mark by tapping. Update, Back and the accounts menu count marked records first. startDelete
 * hands the accounts and records to DeleteMarkedThread, which reports back through
 * incrementProgress and finishDelete, and reload cancels every worker and rebuilds the screen.
 */
package com.prisanex.checkmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen with one bold header, one status label and any message rows per account. Each account
 * gets one MailCheckThread, which posts MailEvents back through handler. The parallel arrays below
 * are all indexed by account position.
 */
public class MainActivity extends Activity {

	/**
	 * Created on the first showDialog(2) and kept, so later openings reuse it and only reload its
	 * text.
	 */
	private AccountsDialog accountsDialog = null;

	/**
	 * Screen diagonal in pixels plus 300 dp, set in onCreate; padding and the default font size
	 * are derived from it.
	 */
	private int baseSize;
	private LinearLayout container;

	/**
	 * Decoded account text, one account per line; buildLayout splits it.
	 */
	private StringBuilder accountData;
	int readLines, limitText;

	LinearLayout rootLayout;

	private MailCheckThread[] workers = new MailCheckThread[0];
	private boolean[] running = new boolean[0];
	private TextView[] statusLabels = new TextView[0];
	/**
	 * Each entry holds newline-separated lines "mark;tag;id". Mark "1" means marked for delete
	 * and "0" means not.
	 */
	private String[] records = new String[0];
	private String[] accounts = new String[0];
	int fontSize;
	int padding;
	Handler handler;
	/**
	 * Cleared after the first toast, so the hint appears once per activity instance.
	 */
	private boolean firstMark = true;
	private ProgressDialog progressDialog;

	private void addSpacer(float percent, int position) {

		// A single space scaled by RelativeSizeSpan gives a blank line whose height is a fraction
		// of the normal text; position -1 appends instead of inserting.
		SpannableStringBuilder sp = new SpannableStringBuilder(" ");
		sp.setSpan(new RelativeSizeSpan(percent), 0, sp.length(), 0);
		TextView tv = new TextView(this);
		tv.setText(sp);
		if (position != -1)
			this.container.addView(tv, position);
		else
			this.container.addView(tv);
	}

	/**
	 * pendingCount -1 means a fresh check, so the account's records are cleared. Any other value
	 * keeps them and is passed to the new thread. A running worker is flagged cancelled and
	 * interrupted before it is replaced.
	 */
	private void startWorker(int i, int pendingCount) {
		if (pendingCount == -1)
			records[i] = "";
		if (running[i]) {
			workers[i].cancelled = true;
			workers[i].interrupt();
		}
		MailCheckThread t = new MailCheckThread(this, i, accounts[i], pendingCount);
		workers[i] = t;
		running[i] = true;
		t.start();
	}

	/**
	 * Rows go just above the account's status label, so the label stays last in its group. Nothing
	 * is added if the label is no longer in the container. A non-null tag makes the row
	 * clickable for marking.
	 */
	private void addStatusView(int i, Spanned text, String tag) {

		int index = container.indexOfChild(statusLabels[i]);
		if (index >= 0) {
			TextView row = new TextView(this);
			row.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			row.setTextColor(Color.BLACK);
			row.setText(text);
			if (tag != null) {
				row.setTag(tag);
				row.setOnClickListener(new ItemActionClickListener(this, 0));
			}
			container.addView(row, index);

			// Inserting the row at index pushed the label to index + 1, so the spacer goes between
			// row and label; example: label at 5, row at 5, spacer at 6, label now at 7.
			addSpacer(0.5F, index + 1);
		}

	}

	/**
	 * An id already present is skipped. The check is a substring match on the whole record text,
	 * so an id contained in another line also counts as present.
	 */
	private void addRecord(int i, String tag, String id, String mark) {
		if (!records[i].contains(id)) {
			if (records[i].length() > 0) {
				records[i] = records[i] + '\n';
			}
			// Stored order is mark;tag;id, which countMarked and toggleMark read.
			records[i] = records[i] + mark + ';' + tag + ';' + id;
		}
	}

	private void loadSettings(SharedPreferences sp) {
		// A missing or zero value means no choice was saved, so the size follows the screen; the
		// result is kept within 1..100.
		fontSize = sp.getInt("font-size", 0);
		if (fontSize == 0)
			fontSize = baseSize / 68;
		if (fontSize > 100)
			fontSize = 100;
		if (fontSize < 1)
			fontSize = 1;
		// Defaults 200 and 50 match what ResetChangeListener writes back.
		limitText = sp.getInt("limit-text", 200);
		readLines = sp.getInt("read-lines", 50);
	}

	/**
	 * Types: 1 replace status, 2 plain row, 3 record plus clickable row, 4 worker done, 5 restart
	 * with arg1 as pendingCount, 6 hide status, 7 rebuild, 8 open menu.
	 */
	void handleMessage(Message msg) {
		// msg.obj must be a MailEvent; any other object makes this cast throw.
		MailEvent e = (MailEvent) msg.obj;

		switch (e.type) {
		case 1:
			statusLabels[e.index].setText(e.text);
			break;
		case 2:
			addStatusView(e.index, e.text, null);
			break;
		case 3:
			applyUpdate(e);
			break;
		case 4:
			running[e.index] = false;
			break;
		case 5:
			statusLabels[e.index].setText(Html.fromHtml("connecting…"));
			// An arg1 of -1 clears the account's records; any other value keeps them.
			startWorker(e.index, msg.arg1);
			break;
		case 6:
			statusLabels[e.index].setText("");
			statusLabels[e.index].setHeight(0);
			break;
		case 7:
			reload();
			break;
		case 8:
			openOptionsMenu();
		}

	}

	/**
	 * The record arrives as "tag;id;mark" and addRecord reorders it. With other than three
	 * fields only the row is added.
	 */
	private void applyUpdate(MailEvent me) {

		// A tag or id containing ';' gives more than three fields, so no record is stored.
		String[] arr = me.record.split(";");

		if (arr.length == 3) {
			addRecord(me.index, arr[0], arr[1], arr[2]);
		}

		addStatusView(me.index, me.text, me.tag);

	}

	/**
	 * Returns true when nothing is marked so the caller goes on; otherwise it shows a dialog and
	 * returns false, leaving the next step to ConfirmClickListener. Codes: Update (true,false)
	 * gives yes 1, no 3; accounts menu (true,true) gives 1 and 0; Back (false,true) gives 2 and 4.
	 */
	private boolean confirmDelete(boolean action, boolean exit) {
		int c = countMarked();
		if (c > 0) {
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setTitle("Delete " + c + " message" + (c > 1 ? "s" : "") + "?");
			confirmDialog.setPositiveButton("Yes", action ? new ConfirmClickListener(this, 1) : new ConfirmClickListener(
					this, 2));
			confirmDialog.setNegativeButton(
					"No",
					action ? (exit ? new ConfirmClickListener(this, 0) : new ConfirmClickListener(this, 3))
							: new ConfirmClickListener(this, 4));
			confirmDialog.show();
			return false;
		}
		return true;
	}

	private int countMarked() {
		int count = 0;
		// Any exception stops counting and returns the count so far.
		try {

			for (int i = 0; i < accounts.length; i++) {
				String[] arr = records[i].split("\n");
				for (String s : arr) {
					// Only lines with mark 1 count; "1;a;7\n0;b;8" counts 1.
					if (s.startsWith("1;"))
						count++;
				}
			}

		} catch (Exception ex) {

		}
		return count;
	}

	/**
	 * Flips the mark of the first line tagged tag and returns the new mark, 1 or 0. It returns 0
	 * when nothing matches. replace swaps every identical line in that account.
	 */
	private int toggleMark(String tag) {
		int r = 0;
		for (int i = 0; i < accounts.length; i++) {
			String[] arr = records[i].split("\n");

			for (String s : arr) {
				String[] parts = s.split(";");
				if (parts.length == 3 && tag.compareTo(parts[1]) == 0) {

					// Trace: "0;t;5" sets r to 1 and becomes "1;t;5"; "1;t;5" keeps r at 0 and
					// becomes "0;t;5".
					if (parts[0].compareTo("0") == 0)
						r = 1;
					// Since 1 - r is the old mark, last is the line as currently stored.
					String last = (1 - r) + ";" + parts[1] + ";" + parts[2];
					String rep = r + ";" + parts[1] + ";" + parts[2];
					records[i] = records[i].replace(last, rep);

					// Only the first line with this tag, across all accounts, is toggled.
					return r;
				}
			}

		}
		return r;
	}

	private void buildLayout() {

		// Each call makes a new root and setContentView replaces the old tree, so labels from an
		// earlier build are no longer in container, which addStatusView tests.
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.rgb(255, 255, 238));
		setContentView(rootLayout);

		View tv = MessageParser.createTitleRow(this, getString(R.string.aa), fontSize, padding);

		rootLayout.addView(tv);

		tv.setOnClickListener(new ItemActionClickListener(this, 2));

		ScrollView scrollView = new ScrollView(this);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the scroll area take the height left under the title row.
		params.weight = 1.0f;

		scrollView.setLayoutParams(params);

		rootLayout.addView(scrollView);

		container = new LinearLayout(this);
		container.setPadding(padding + 2, padding - 2, padding + 2, padding - 2);
		container.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(container);
		// With empty account text the per-account arrays keep their previous size and no worker
		// starts.
		if (accountData.length() == 0) {
			accounts = new String[0];
		} else

		{
			accounts = accountData.toString().split("\n");
			workers = new MailCheckThread[accounts.length];
			running = new boolean[accounts.length];
			statusLabels = new TextView[accounts.length];
			records = new String[accounts.length];

		}

		if (accounts.length == 0) {
			TextView errorView = new TextView(this);
			errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			SpannableStringBuilder sp = new SpannableStringBuilder("Please setup accounts…");
			errorView.setText(sp);

			errorView.setTextColor(Color.BLACK);
			container.addView(errorView);
			// With no accounts, an OptionsMenuRunner is posted to run after 1000 ms.
			new Handler().postDelayed(new OptionsMenuRunner(this), 1000);
		} else
			for (int i = 0; i < accounts.length; i++) {

				String account = accounts[i];
				SpannableStringBuilder sp = new SpannableStringBuilder();
				sp.append(MessageParser.firstToken(account));
				sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), 0);
				TextView header = new TextView(this);
				header.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize + 2);
				header.setTextColor(Color.BLACK);
				header.setText(sp);
				header.setBackgroundColor(Color.rgb(239, 245, 219));
				header.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
				container.addView(header);

				SpannableStringBuilder sp2 = new SpannableStringBuilder();
				sp2.append("connecting…");

				statusLabels[i] = new TextView(this);
				// LinkMovementMethod makes links in the status text tappable.
				statusLabels[i].setMovementMethod(LinkMovementMethod.getInstance());
				statusLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				statusLabels[i].setTextColor(Color.BLACK);

				statusLabels[i].setText(sp2);
				container.addView(statusLabels[i]);

				addSpacer(0.7F, -1);

			}

		if (accounts.length > 0) {

			Button button = new Button(this);
			ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(lParams);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize + 1);
			button.setText(" Update ");
			container.addView(button);
			button.setOnClickListener(new ItemActionClickListener(this, 1));

		}
		// Workers start only after every label exists, because their rows are placed relative to
		// those labels.
		for (int i = 0; i < accounts.length; i++)
			startWorker(i, -1);
	}

	void reload() {
		// Each running worker is flagged cancelled, interrupted and dropped, and its running flag
		// cleared, before buildLayout replaces the arrays.
		for (int i = 0; i < accounts.length; i++)
			if (running[i]) {
				workers[i].cancelled = true;
				running[i] = false;
				workers[i].interrupt();
				workers[i] = null;
			}

		buildLayout();

	}

	/**
	 * Action 1 is the Update button, 2 the title row, anything else a message row whose tag names
	 * its record.
	 */
	void onItemAction(View v, int action) {

		if (action == 1) {
			if (confirmDelete(true, false))
				reload();
		} else if (action == 2)
			openOptionsMenu();
		else {
			TextView tv = (TextView) v;
			int m = toggleMark((String) v.getTag());
			// Marked rows take the marked colour; unmarked rows go back to black.
			tv.setTextColor(m == 0 ? Color.BLACK : 0xFFFF5432);
			if (firstMark && m != 0) {
				showToast("Marked for delete");
				firstMark = false;
			}

		}
	}

	void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	void startDelete(boolean exit) {
		// showDialog(1) creates progressDialog through onCreateDialog on first use, so the field
		// is set before setProgress.
		showDialog(1);
		progressDialog.setProgress(0);
		progressDialog.setMax(countMarked());
		// The thread receives the live accounts and records arrays.
		DeleteMarkedThread t = new DeleteMarkedThread(this, exit, accounts, records);
		t.start();
	}

	/**
	 * Synchronized with finishDelete, so no increment runs while the dialog is being dismissed.
	 */
	public synchronized void incrementProgress() {
		progressDialog.incrementProgressBy(1);
	}

	public void saveAccounts(String text) {
		accountData = new StringBuilder(text);
		// Each char becomes four letters; bits of the mirrored char shift them into the upper half
		StringBuilder rv = new StringBuilder("V2");
		for (int i = 0; i < accountData.length(); i++) {
			// Example: for "A" (65) n gives 1, 4, 0, 0; f is also 65, with bit 1 set, so the
			// letters are R, E, A, A and the stored text is "V2REAA".
			int n = accountData.charAt(i), f = accountData.charAt(accountData.length() - i - 1);
			int pair1 = n & 15, pair2 = (n >> 4) & 15, pair3 = (n >> 8) & 15, pair4 = (n >> 12) & 15;
			if ((f & 1) == 1)
				pair1 += 16;
			if ((f & 2) == 2)
				pair2 += 16;
			if ((f & 4) == 4)
				pair3 += 16;
			if ((f & 8) == 8)
				pair4 += 16;
			// Each value is 0..31, so letters are 65..96 and stay single-byte ASCII, which
			// onCreate relies on when it reads bytes.
			rv.append((char) (pair1 + 65));
			rv.append((char) (pair2 + 65));
			rv.append((char) (pair3 + 65));
			rv.append((char) (pair4 + 65));
		}
		// getPreferences is the activity's own store, separate from "aa" used for display
		// settings.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("data", rv.toString());
		ed.commit();
		reload();
	}

	/**
	 * exit ends the activity. Otherwise a type-7 event rebuilds the screen through the
	 * handler.
	 */
	public synchronized void finishDelete(boolean exit) {
		progressDialog.dismiss();
		if (exit)
			finish();
		else {
			Message msg = new Message();
			msg.obj = new MailEvent(7, 0, null, null, null);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// SettingsActivity sets RESULT_OK only after a change.
		if (resultCode == RESULT_OK) {
			SharedPreferences sp = getSharedPreferences("aa", MODE_PRIVATE);
			// Display settings live in "aa", where the settings listeners write them.
			loadSettings(sp);
			reload();
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		double screenDiag = Math.sqrt(displaymetrics.widthPixels * displaymetrics.widthPixels + displaymetrics.heightPixels
				* displaymetrics.heightPixels);
		// Example: 1080x1920 at density 3 gives a diagonal of about 2203, plus 900, so 3103;
		// padding becomes 25 and the default font size 45.
		baseSize = (int) (screenDiag + 300 * displaymetrics.density + 0.5);
		padding = baseSize / 120;
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		String p = sp.getString("data", "");
		accountData = new StringBuilder();
		// Two characters or fewer count as no saved accounts.
		if (p.length() > 2) {
			byte[] bx = p.getBytes();
			// "!!" and "V2" mark four letters per char; older data uses two letters per char
			if (bx[0] == '!' && bx[1] == '!' || bx[0] == 'V' && bx[1] == '2') {
				// clen counts whole four-letter groups; a trailing partial group is dropped. Only
				// the low four bits of each letter are used, so the +16 flags are ignored:
				// "V2REAA" gives 1 + 64 = 65, "A".
				int clen = (bx.length - 2) / 4;
				for (int i = 2; i < clen * 4; i += 4) {
					int b1 = (bx[i] - 65), b2 = (bx[i + 1] - 65), b3 = (bx[i + 2] - 65), b4 = (bx[i + 3] - 65);
					b1 = b1 & 15;
					b2 = 16 * (b2 & 15);
					b3 = 256 * (b3 & 15);
					b4 = 4096 * (b4 & 15);
					accountData.append((char) (b1 + b2 + b3 + b4));
				}
			} else
				for (int i = 0; i < bx.length; i += 2) {
					// Two letters per char, low nibble first, so this form holds chars up to 255.
					int b1 = (bx[i] - 65), b2 = (bx[i + 1] - 65);
					b1 = b1 & 15;
					b2 = 16 * (b2 & 15);
					accountData.append((char) (b1 + b2));
				}
		}
		// Created before buildLayout, which starts the workers.
		handler = new Handler(new HandlerCallback(this));
		loadSettings(getSharedPreferences("aa", MODE_PRIVATE));
		buildLayout();

	}

	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Deleting…");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the dialog stays until finishDelete dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMax(1);
			return progressDialog;
		} else if (id == 2) {
			if (accountsDialog == null)
				accountsDialog = new AccountsDialog(this);
			Window win = accountsDialog.getWindow();
			if (win != null) {
				win.getAttributes().windowAnimations = R.style.ab;
			}
			// The current account text is loaded each time the dialog is created.
			accountsDialog.load(accountData.toString());
			return accountsDialog;
		} else
			return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 0's title is swapped in onPrepareOptionsMenu.
		menu.add(0, 0, 0, "Accounts…");

		menu.add(0, 1, 0, "Settings…");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed; the activity finishes only when nothing is marked,
			// otherwise the dialog decides.
			if (confirmDelete(false, true)) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 0) {
			// With marks, item 0 reads Delete and this shows the confirmation instead of the
			// accounts dialog.
			if (confirmDelete(true, true)) {
				// showDialog reuses an already created dialog without calling onCreateDialog
				// again, so its text is refreshed here.
				if (accountsDialog != null) {
					accountsDialog.load(accountData.toString());
				}

				showDialog(2);
			}
		} else {
			Intent intent = new Intent(this, SettingsActivity.class);
			// The result arrives in onActivityResult, which reloads only on RESULT_OK.
			startActivityForResult(intent, 0);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int m = countMarked();
		String txt = m > 0 ? "Delete" : "Accounts…";
		menu.findItem(0).setTitle(txt);
		return true;
	}

}
