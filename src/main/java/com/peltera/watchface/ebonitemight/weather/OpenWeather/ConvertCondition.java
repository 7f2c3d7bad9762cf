package com.peltera.watchface.ebonitemight.weather.OpenWeather;

public class ConvertCondition {

	/**
	 * Maps an OpenWeather condition id to an icon code. Several ids share one code: 781, 900 and
	 * 962 all give 2, and 521 gives 11 like 500.
	 */
	public static int ConvertConditionResult(int iconId) {
		// Any id outside the listed ranges keeps this fallback, for example 505, 650 or 999.
		int icon = 3200;
		if (iconId >= 200 && iconId <= 232) {
			// thunderstorm
			icon = 4;

		} else if (iconId >= 300 && iconId <= 321) {
			// drizzle
			icon = 9;
		} else if (iconId >= 500 && iconId <= 501) {
			// light rain
			icon = 11;

		} else if (iconId >= 502 && iconId <= 504) {
			// heavy rain
			icon = 12;

		} else if (iconId == 511) {
			// freezing rain
			icon = 10;

		} else if (iconId >= 520 && iconId <= 521) {
			// isolated shower rain
			icon = 11;

		} else if (iconId >= 522 && iconId <= 531) {
			// scattered shower rain
			icon = 12;

		} else if (iconId == 600) {
			// light snow
			icon = 14;

		} else if (iconId == 601) {
			// snow
			icon = 16;

		} else if (iconId == 602) {
			// heavy snow
			icon = 41;

		} else if (iconId >= 611 && iconId <= 612) {
			// sleet
			icon = 8;

		} else if (iconId >= 615 && iconId <= 620) {
			// light shower sleet
			icon = 5;

		} else if (iconId >= 621 && iconId <= 622) {
			// shower sleet
			icon = 10;

		} else if (iconId >= 701 && iconId <= 771) {
			// fog
			icon = 15;

		} else if (iconId == 781) {
			// tornado
			icon = 2;

		} else if (iconId == 800) {
			// clear
			icon = 32;

		} else if (iconId >= 801 && iconId <= 804) {
			// clouds
			icon = 44;

		} else if (iconId >= 900 && iconId <= 902) {
			// hurricane
			icon = 2;

		} else if (iconId == 903) {
			// cool
			icon = 25;

		} else if (iconId == 904) {
			// hot
			icon = 36;

		} else if (iconId == 905) {
			// heavy wind
			icon = 24;

		} else if (iconId == 906) {
			// hail
			icon = 17;

		} else if (iconId == 951) {

			// calm
			icon = 44;

		} else if (iconId >= 952 && iconId <= 955) {
			// light breeze
			icon = 20;

		} else if (iconId == 956) {
			// moderate breeze
			icon = 24;

		} else if (iconId >= 957 && iconId <= 959) {
			// gale
			icon = 24;

		} else if (iconId == 960) {
			// storm
			icon = 37;

		} else if (iconId == 961 || iconId == 962) {
			// severe storm
			icon = 2;
		} else {
			icon = 3200;
		}
		return icon;
	}
}
