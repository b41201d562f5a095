/*
 * Replaces Robolectric's handling of Activity's managed-dialog methods with calls into Activity's
 * own code, so showDialog's Bundle reaches onCreateDialog(int, Bundle) as it does on a device.
 * Each @Implementation forwards to the matching @Direct method of ActivityDirect, which invokes
 * the real method on the shadowed instance.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: showDialog(int, Bundle), dismissDialog and removeDialog run
 * Activity's own code, which hands the Bundle on to onCreateDialog(int, Bundle).
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	/**
	 * The Activity this shadow stands in for, injected by Robolectric.
	 */
	@RealObject
	private Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// The reflector calls the method's direct, unshadowed code on real, so this shadow is not
		// re-entered.
		return reflector(ActivityDirect.class, real).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, real).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
