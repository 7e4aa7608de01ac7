/*
 * Clickable text span that forwards clicks to a given View.OnClickListener and draws its text
 * underlined in a fixed ARGB color, as used for the "show more messages" link.
 */
package com.prisanex.checkmail;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class LinkSpan extends ClickableSpan {

	private final View.OnClickListener listener;
	private final int color;
	
	LinkSpan(View.OnClickListener listener, int color) {
		this.listener = listener;
		this.color = color;
	}
	
	@Override
	public void onClick(View view) {
		listener.onClick(view);
	}
	
	@Override public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(true);
    }

}
