/*
 * Switches the port between the POP3 defaults when SSL is toggled, judging only by the port's
 * first digit so that other ports are kept.
 */
package com.prisanex.checkmail;

import android.widget.CompoundButton;

class SslCheckedListener implements CompoundButton.OnCheckedChangeListener {
	
	final AccountEditDialog dialog;
	
	SslCheckedListener(AccountEditDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		char portDigit;
		try {
			// An empty port makes charAt throw, and is then treated as '0' so that the default
			// port is written.
			portDigit = dialog.portField.getText().toString().charAt(0);
		} catch (Exception e) {
			portDigit = '0';
		}
		if (isChecked) {
			// On checking, "110" or an empty field becomes "995", while "2110" is kept.
			if (portDigit == '0' || portDigit == '1')
				dialog.portField.setText("995");
		} else {
			// On unchecking, "995" or an empty field becomes "110".
			if (portDigit == '0' || portDigit == '9')
				dialog.portField.setText("110");
		}
	}
}
