package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertNotNull;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen of both screen creators is built and its layout holds every view its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenInflatesWithItsViews() {
		App app = App.launch();
		int[] screens = { R.id.loginScreen, R.id.inputUrlScreen, R.id.computerListScreen, R.id.compListFilter,
				R.id.compListSorting, R.id.loginInfoScreen, R.id.comploginScreen, R.id.comppasswordScreen,
				R.id.googleAuthScreen, R.id.wakeupPasswordScreen, R.id.wakingUp_page, R.id.online_page, R.id.error_page,
				R.id.certManagerScreen, R.id.certInstallScreen, R.id.certPasswordScreen, R.id.certSelectScreen,
				R.id.fillinListScreen, R.id.about_page, R.id.advancedSettingsScreen, R.id.membership_status_screen };
		for (int id : screens) {
			Screen screen = Screen.findById(app.ui, id);
			if (screen.getParams() == null)
				screen.setParams(new ScreenParams());
			screen.setSync(new Object());
			app.ui.runOnUiThread(screen::initialize);
			app.waitFor(() -> true);
			assertNotNull(app.ui.getResources().getResourceEntryName(id), screen.getView());
		}
	}
}
