/*
 * An AlertDialogExt with two fields, one for the wrongly translated word and one for its
 * correction. When it is dismissed with the positive button, it builds a plain-text message from
 * both fields plus DataFactory.LANGUAGE_CODE. report offers that message through an ACTION_SEND
 * chooser addressed to a fixed mailbox, logs the event and shows a thank-you toast.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.smartwifi.dialogext.AlertDialogExt;

/**
 * Reports a wrongly translated word and its correction by e-mail, as the translation support
 * e-mail is sent.
 */
public class WrongWordReportDialog extends AlertDialogExt {

	private EditText mWrongWord;

	private EditText mCorrectWord;

	public WrongWordReportDialog(final Context context) {
		super(context);

		View view = LayoutInflater.from(context).inflate(R.layout.wrong_translation_dialog, null);
		mWrongWord = (EditText) view.findViewById(R.id.wrong_word_edit);
		mCorrectWord = (EditText) view.findViewById(R.id.correct_word_edit);
		setTitle(context.getString(R.string.report_wrong_word));
		setView(view);

		// Only BUTTON_POSITIVE leads to report; Cancel or any other dismissal sends nothing.
		setButtons(context.getString(R.string.send), context.getString(R.string.cancel), null,
				new OnDismissListenerExt() {
					public void onDismissExt(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							report(context);
						}
					}
				});
	}

	private void report(Context context) {
		// Example: with "Conect" and "Connect" in language "en", the text is the wrong_word label,
		// "-> Conect", a blank line, the correct_word label, "-> Connect", a blank line, then the
		// this_language label followed by ": en".
		String msg = context.getString(R.string.wrong_word) + "\n";
		msg += "-> " + mWrongWord.getText().toString() + "\n\n";
		msg += context.getString(R.string.correct_word) + "\n";
		msg += "-> " + mCorrectWord.getText().toString() + "\n\n";
		msg += context.getString(R.string.this_language) + ": " + DataFactory.LANGUAGE_CODE + "\n";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "translation@mail.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_wrong_word));
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		PritarioAgent.logEvent("estimate", "wrong_word", "click");
		// The chooser lets the user pick the mail app. The toast shows at once, before anything is
		// actually sent.
		context.startActivity(Intent.createChooser(intent,
				context.getString(R.string.report_wrong_word)));
		Toast.makeText(context, context.getString(R.string.thank_support), Toast.LENGTH_LONG)
				.show();
	}
}
