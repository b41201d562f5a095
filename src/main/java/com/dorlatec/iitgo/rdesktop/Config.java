package com.dorlatec.iitgo.rdesktop;

/**
 * App-wide settings. UIScreens.onCreate sets TAG, domobile and useJapaneseKeybar from resources; the
 * initial values equal those resources, so code that runs earlier sees the same values.
 */
public class Config {
	public static String TAG = "IITGo";
	public static boolean domobile = false;
	public static boolean useJapaneseKeybar = false;
	/** The project's ScreenCreator, loaded by name in ScreenCreator.getCreator. */
	public static String projectScreensCreator = "com.dorlatec.iitgo.rdesktop.IITScreenCreator";
}
