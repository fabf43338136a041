/*
 * Builds a RemindDialog from the reminddialog_main layout. Builder collects a title, a message and
 * up to two labelled buttons, and each createDialog call makes a new dialog from those values. A
 * button click calls its listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The
 * dialog does not dismiss itself, so listeners call dismiss.
 */
package com.lanmelor.movies.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmelor.movies.R;

/**
 * 提示框, 只显示设置过的按钮
 */
public class RemindDialog extends Dialog {

	public RemindDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters return this so calls can chain. Nothing is checked before createDialog.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negtiveText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negtiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositive(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegtive(String text, DialogInterface.OnClickListener listener) {
			this.negtiveText = text;
			this.negtiveListener = listener;
			return this;
		}

		public RemindDialog createDialog() {
			final RemindDialog dialog = new RemindDialog(context, R.style.remindDialog);
			View layout = View.inflate(context, R.layout.reminddialog_main, null);
			((TextView) layout.findViewById(R.id.reminddialog_title)).setText(title);
			((TextView) layout.findViewById(R.id.reminddialog_message_tv)).setText(message);
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_btn_sure), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_btn_cancel), negtiveText, negtiveListener,
					DialogInterface.BUTTON_NEGATIVE);
			// The divider between the buttons stays only when both buttons are shown.
			if (positiveText == null || negtiveText == null) {
				layout.findViewById(R.id.reminddialog_main_btndivider).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(final RemindDialog dialog, Button btn, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// An unset label hides its button, so a one-button dialog just leaves out the other
			// setter.
			if (text == null) {
				btn.setVisibility(View.GONE);
				return;
			}
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The which value lets one listener serve both buttons by checking
					// BUTTON_POSITIVE or BUTTON_NEGATIVE.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
