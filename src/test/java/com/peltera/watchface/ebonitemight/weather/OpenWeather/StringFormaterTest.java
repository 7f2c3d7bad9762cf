/*
 * Checks that capitalize lowercases each word and upper-cases its first letter, whatever the
 * input's case.
 */
package com.peltera.watchface.ebonitemight.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFormaterTest {

    @Test
    public void capitalizesEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("LIGHT rain"));
        assertEquals("Fog", StringFormater.capitalize("fOG"));
    }

    @Test
    public void emptyFirstWordGivesEmptyResult() {
        assertEquals("", StringFormater.capitalize(""));
        // A leading space makes the first word empty, and then the whole result is empty.
        assertEquals("", StringFormater.capitalize(" rain"));
    }
}
