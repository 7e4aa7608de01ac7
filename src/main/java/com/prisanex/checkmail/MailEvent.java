/*
 * Immutable carrier: every field is final and set once by the constructor, so no one can change an
 * event after it is handed over.
 */
package com.prisanex.checkmail;

import android.text.Spanned;

/**
 * One event from a worker to MainActivity.handleMessage; type picks the action, index the account.
 */
class MailEvent {

	final int type;
	final int index;
	final Spanned text;
	final String record;
	final String tag;

	MailEvent(int type, int index, Spanned text, String record, String tag) {
		this.type = type;
		this.index = index;
		this.text = text;
		this.record = record;
		this.tag = tag;
	}

}
