/*
 * Capitalises each space-separated word, upper-casing its first letter and lower-casing the rest,
 * so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.ebonitemight.weather.OpenWeather;

public class StringFormater {

	public static String capitalize(final String toCapitalize) {
		final String[] split = toCapitalize.split(" ");
		StringBuilder ret = new StringBuilder();

		// An empty first token, as from an empty or space-led input, gives an empty result.
		if (split[0].length() > 0) {
			ret.append(Character.toUpperCase(split[0].charAt(0)));
			ret.append(split[0].subSequence(1, split[0].length()).toString()
					.toLowerCase());
			for (int i = 1; i < split.length; i++) {
				ret.append(" ");
				ret.append(Character.toUpperCase(split[i].charAt(0)));
				ret.append(split[i].subSequence(1, split[i].length()).toString()
						.toLowerCase());

			}
		}

		return ret.toString();
	}
}
