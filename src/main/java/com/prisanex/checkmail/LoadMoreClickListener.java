/*
 * Handles a tap on the "show more messages" link by posting a type-5 MailEvent for the thread's
 * account to the activity handler, with arg1 holding the message number where the last pass
 * stopped.
 */
package com.prisanex.checkmail;

import android.os.Message;
import android.view.View;

class LoadMoreClickListener implements View.OnClickListener {

	final MailCheckThread thread;
	
	LoadMoreClickListener(MailCheckThread thread) {
		this.thread = thread;
	}

	@Override
	public void onClick(View v) {
		Message msg = new Message();
		msg.obj = new MailEvent(5,
				thread.accountId, null, null, null);
		msg.arg1 = thread.pendingCount;
		thread.activity.handler.sendMessage(msg);
	}

}
