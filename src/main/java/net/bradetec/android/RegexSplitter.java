package net.bradetec.android;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a string into the groups of one regular expression. Serializable because it is held by
 * IpAddressValidator.
 */
public class RegexSplitter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Pattern pattern;

	public RegexSplitter(String regex)
	{
		this.pattern = Pattern.compile(regex);
	}

	/**
	 * Returns groups 1..n when the whole string matches, else null (also for null input).
	 */
	public String[] match(String s)
	{
		if (s == null)
			return null;

		Matcher matcher = pattern.matcher(s);
		if (!matcher.matches())
			return null;

		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = matcher.group(i + 1);

		return groups;
	}
}
