/*
 * Static helpers with no shared state: random alphanumeric text, hex digests, character filtering,
 * a speed-to-score mapping, rounding, null-to-empty conversion and accent removal.
 * randomAlphanumeric and speedToScore can return different results for the same input.
 */
package net.bradetec.android;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Random;
import java.util.regex.Pattern;

public abstract class TextUtilities {
	
	public static String randomAlphanumeric(int count) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";

		StringBuilder result = new StringBuilder(count);
		for (int x = 0; x < count; x++) {
			int i = (int) Math.floor(Math.random() * letters.length());
			result.append(letters.charAt(i));
		}
		return result.toString();
	}

	public static String md5Hex(String s) {
		return hashHex(s, "MD5");
	}
	
	public static String hashHex(String s, String algo) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			byte[] digest = md.digest(s.getBytes());

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps two with any
				// leading zero: byte 0x0A becomes "10a", then "0a". An unknown algorithm returns
				// null.
				sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	public static String stripUnsafeChars(String str) {
		char validChars[] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".toCharArray();
		char inputChars[] = str.toCharArray();

		StringBuilder sb = new StringBuilder();
		for (char inputChar : inputChars) {
			for (char validChar : validChars) {
				// Characters other than digits, ASCII letters, '-' and '_' are dropped and order
				// is kept, so "a b-c!" becomes "ab-c".
				if (inputChar == validChar) sb.append(validChar);
			}
		}

		return sb.toString();
	}

	public static double speedToScore(double speed) {
		double[] breakpoints = { 0, 2000, 5000, 10000, 25000, 50000, 100000, 250000, 500000 };

		// Calcola dove si trova nell'array
		int index = 0;
		for (int i = 0; i < breakpoints.length; i++) {
			// index counts the breakpoints strictly below speed: 7500 exceeds 0, 2000 and 5000,
			// giving 3.
			if (speed > breakpoints[i]) index++;
		}

		// Calcola il punteggio
		double score = 0;
		if (index == 0) score = 0;
		else if (index == breakpoints.length) score = 239.75;
		else {
			int index0 = index - 1;
			double min = breakpoints[index0];
			double max = breakpoints[index];
			double range = max - min;
			double diff = speed - min;
			double fraction = diff / range;

			// Each of the eight segments spans 30 points, filled linearly. 7500 lies halfway from
			// 5000 to 10000, so (2 + 0.5) * 30 = 75. Speeds above 500000 take 239.75, and speeds
			// at or below 0 score 0.
			score = (index0 + fraction) * 30;
		}

		if (score < 0) score = 0;
		if (score > 239.75) score = 239.75;

		// Genera un numero da aggiungere al punteggio
		double jitter = -.25 + .5 * (new Random().nextDouble());
		// A random offset in [-0.25, 0.25) is added to any score above 0.25, so 75 can return as
		// anything from 74.75 to just under 75.25. It is applied after the cap, so a capped score
		// can reach just under 240.
		if (score > .25) score += jitter;

		return score;

	}

	public static double roundTo(double value, int decimalPoints) {
		// Scales by 10 to the power decimalPoints, rounds, then scales back: roundTo(3.14159, 2)
		// goes through 314 to 3.14.
		return (double) Math.round(value * Math.pow(10, decimalPoints)) / Math.pow(10, decimalPoints);
	}

	public static String nullToEmpty(String str) {
		if (!TextUtils.isEmpty(str)) return str;
		else
			return "";
	}

	public static String removeAccents(String data) {
		StringBuilder asciiData = new StringBuilder(Normalizer.normalize(data, Normalizer.Form.NFD));
		// NFD splits accented letters into a base letter plus combining marks, which the pattern
		// strips, so "é" becomes "e". Ł and ł do not decompose this way, so they are mapped by
		// hand.
		for (int i = 0; i < asciiData.length(); i++) {
			if (asciiData.charAt(i) == 'Ł') asciiData.setCharAt(i, 'L');
			else if (asciiData.charAt(i) == 'ł') asciiData.setCharAt(i, 'l');
		}

		return Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(asciiData).replaceAll("");
	}

}
