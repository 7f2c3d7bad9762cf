/*
 * Checks ConvertCondition.ConvertConditionResult, which turns an OpenWeather condition id into the
 * app's icon code, at the ends of its ranges and for ids it does not list.
 */
package com.peltera.watchface.ebonitemight.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertConditionTest {

    @Test
    public void openWeatherIdsMapToIconCodesAtTheirRangeEdges() {
        assertEquals(4, ConvertCondition.ConvertConditionResult(200));
        // 200 and 232 both give 4, so that range includes both ends; 233, just past it, falls
        // back, as tested below.
        assertEquals(4, ConvertCondition.ConvertConditionResult(232));
        assertEquals(11, ConvertCondition.ConvertConditionResult(501));
        assertEquals(12, ConvertCondition.ConvertConditionResult(502));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(11, ConvertCondition.ConvertConditionResult(521));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(2, ConvertCondition.ConvertConditionResult(962));
    }

    @Test
    public void unlistedIdsGiveTheFallback() {
        assertEquals(3200, ConvertCondition.ConvertConditionResult(233));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(505));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(-1));
    }
}
