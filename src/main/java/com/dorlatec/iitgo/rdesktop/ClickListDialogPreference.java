/*
 * Dialog preference whose dialog is a list of key names: the entries of OptionsActivity.specKeys
 * followed by twelve entries built from a format string with the numbers 1 to 12. Picking an item
 * sets the host activity's result to RESULT_OK, with the item's position in the
 * "com.dorlatec.SendKey" extra, and finishes the activity. The host context must therefore be an
 * Activity.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

class ClickListDialogPreference extends DialogPreference {

	String FKeyFormat;
	
	public ClickListDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ClickListDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		FKeyFormat = getContext().getResources().getString(R.string.option_fkey_format);
	}

	@Override
	protected View onCreateDialogView() {
		final String[] items = new String[OptionsActivity.specKeys.length + 12];
		System.arraycopy(OptionsActivity.specKeys, 0, items, 0, OptionsActivity.specKeys.length);
		int k = 1;
		for (int i = OptionsActivity.specKeys.length; i < items.length; i++) {
			// Position specKeys.length maps to the entry formatted with 1, and the last position
			// maps to 12.
			items[i] = String.format(FKeyFormat, k++);
		}
		ListView lv = new ListView(getContext());
		lv.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.key_list_item, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < items.length) {
					Intent result = new Intent();
					// The receiver gets only the position; positions below specKeys.length are
					// special keys, and the rest are numbered keys.
					result.putExtra("com.dorlatec.SendKey", position);
					((Activity)getContext()).setResult(Activity.RESULT_OK, result);
					Log.v("finish", "finishing OptionsActivity 493");
					((Activity)getContext()).finish();					
				}
			}
		});
		// A transparent cache hint stops the list from filling a solid color behind items while
		// scrolling over the dialog background.
		lv.setCacheColorHint(Color.TRANSPARENT);
		return lv;
	}
	
	protected void onPrepareDialogBuilder(AlertDialog.Builder b) {
		// Set before the base builder setup runs, so it applies to the dialog the base class
		// builds.
		b.setInverseBackgroundForced(true);
		super.onPrepareDialogBuilder(b);
	}
	
}
