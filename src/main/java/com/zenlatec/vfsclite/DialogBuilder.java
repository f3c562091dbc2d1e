package com.zenlatec.vfsclite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Class that creates a simple alert dialog. Button presses can be reported to a handler
 * as messages.
 */

public class DialogBuilder {
	/**
	 * hasMessage is set only by the handler constructors, so the neutral button never touches
	 * handler when none was given.
	 */
	private boolean hasMessage = false, hasChoice = false;
	private String title, message;
	/**
	 * posButt and negButt are string resource ids; a msgWhat of -1 sends no message.
	 */
	private int msgWhat1, msgWhat2, posButt, negButt;
	Context context;
	Handler handler;
	
	// Constructor of the class.
	public DialogBuilder(Context c, Handler h, String t, String m, int m1) {
		context = c; handler = h; title = t; message = m; msgWhat1 = m1;
		posButt = R.string.button_ok;
		hasMessage = true;
		hasChoice = false;		
	}
	// Constructor of the class.
	public DialogBuilder(Context c, Handler h, String t, String m, int pb, int nb, int m1, int m2) {
		context = c; handler = h; title = t; message = m; msgWhat1 = m1; msgWhat2 = m2;
		posButt = pb; negButt = nb;
		hasMessage = true;
		hasChoice = true;
	}
	// Constructor of the class.
	public DialogBuilder(Context c, String t, String m) {
		context = c; title = t; message = m;
		posButt = R.string.button_ok;
		hasMessage = false;
		hasChoice = false;
	}
	
	// Function call to initiate the dialog and the button listeners.
	public void start() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		// posButt labels the neutral button; with hasChoice it sits beside the negative button.
		dialogBuilder.setNeutralButton(context.getResources().getString(posButt),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Inform the handler if a message was requested, then cancel the dialog.
						if (hasMessage && msgWhat1 != -1) {
							handler.sendMessage(handler.obtainMessage(msgWhat1));
						}
						dialog.cancel();
					}
				});
		if (hasChoice) {
			dialogBuilder.setNegativeButton(context.getResources().getString(negButt),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// No hasMessage check here: hasChoice is set only by the constructor
							// that also takes a handler.
							if (msgWhat2 != -1) {
								handler.sendMessage(handler.obtainMessage(msgWhat2));
							}
							dialog.cancel();
						}
					});			
		}
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
}
