/*
 * A DialogPreference with no behaviour of its own: the four constructors pass straight to the
 * superclass, as XML inflation of preferences needs, and setDialogMessage only delegates.
 */
package com.weltavia.iqmobile.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class AlertDialogPreference extends DialogPreference
{

	public AlertDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public AlertDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AlertDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlertDialogPreference(Context context) {
		super(context);
	}

	@Override
	public void setDialogMessage(CharSequence charSequence) {
		super.setDialogMessage(charSequence);
	}

}
