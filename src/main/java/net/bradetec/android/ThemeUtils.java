package net.bradetec.android;

import android.content.Context;

/**
 * Theme questions of VipActivity and VipProgress, answered from the stored preferences.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	// dark_mode
	public static boolean isDarkMode(Context c) {
		return PrefsHelper.getDarkMode(c);
	}

	// alternative_interface_colors_updated: picks BradeTecTheme over BradeTecThemeAlternative
	public static boolean isStandardTheme(Context c) {
		return PrefsHelper.getAlternativeInterfaceColorsUpdated(c);
	}

	// true gives the #FF6600 accent, false the "_light" drawables
	public static boolean isAccentTheme(Context c) {
		return PrefsHelper.getUseDarkTheme(c);
	}

	// tests run towards VIP, 0..15
	public static int getVipProgress(Context c) {
		return PrefsHelper.getVipCounter(c);
	}
}
