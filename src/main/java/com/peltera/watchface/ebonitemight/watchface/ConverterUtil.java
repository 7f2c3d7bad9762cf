package com.peltera.watchface.ebonitemight.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest whole degree: 55 gives 13.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
