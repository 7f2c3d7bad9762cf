package com.peltera.watchface.ebonitemight.weather.OpenWeather;

public class ConvertCondition {

	/**
	 * Maps an OpenWeather condition id to an icon code. Several ids share one code: 781, 900 and
	 * 962 all give 2, and 521 gives 11 like 500.
	 */
	public static int ConvertConditionResult(int conditionId) {
		// Any id outside the listed ranges keeps this fallback, for example 505, 650 or 999.
		int icon = 3200;
		if (conditionId >= 200 && conditionId <= 232) {
			// thunderstorm
			icon = 4;

		} else if (conditionId >= 300 && conditionId <= 321) {
			// drizzle
			icon = 9;
		} else if (conditionId >= 500 && conditionId <= 501) {
			// light rain
			icon = 11;

		} else if (conditionId >= 502 && conditionId <= 504) {
			// heavy rain
			icon = 12;

		} else if (conditionId == 511) {
			// freezing rain
			icon = 10;

		} else if (conditionId >= 520 && conditionId <= 521) {
			// isolated shower rain
			icon = 11;

		} else if (conditionId >= 522 && conditionId <= 531) {
			// scattered shower rain
			icon = 12;

		} else if (conditionId == 600) {
			// light snow
			icon = 14;

		} else if (conditionId == 601) {
			// snow
			icon = 16;

		} else if (conditionId == 602) {
			// heavy snow
			icon = 41;

		} else if (conditionId >= 611 && conditionId <= 612) {
			// sleet
			icon = 8;

		} else if (conditionId >= 615 && conditionId <= 620) {
			// light shower sleet
			icon = 5;

		} else if (conditionId >= 621 && conditionId <= 622) {
			// shower sleet
			icon = 10;

		} else if (conditionId >= 701 && conditionId <= 771) {
			// fog
			icon = 15;

		} else if (conditionId == 781) {
			// tornado
			icon = 2;

		} else if (conditionId == 800) {
			// clear
			icon = 32;

		} else if (conditionId >= 801 && conditionId <= 804) {
			// clouds
			icon = 44;

		} else if (conditionId >= 900 && conditionId <= 902) {
			// hurricane
			icon = 2;

		} else if (conditionId == 903) {
			// cool
			icon = 25;

		} else if (conditionId == 904) {
			// hot
			icon = 36;

		} else if (conditionId == 905) {
			// heavy wind
			icon = 24;

		} else if (conditionId == 906) {
			// hail
			icon = 17;

		} else if (conditionId == 951) {

			// calm
			icon = 44;

		} else if (conditionId >= 952 && conditionId <= 955) {
			// light breeze
			icon = 20;

		} else if (conditionId == 956) {
			// moderate breeze
			icon = 24;

		} else if (conditionId >= 957 && conditionId <= 959) {
			// gale
			icon = 24;

		} else if (conditionId == 960) {
			// storm
			icon = 37;

		} else if (conditionId == 961 || conditionId == 962) {
			// severe storm
			icon = 2;
		} else {
			icon = 3200;
		}
		return icon;
	}
}
