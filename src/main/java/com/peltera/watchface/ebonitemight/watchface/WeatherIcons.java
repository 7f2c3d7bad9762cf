package com.peltera.watchface.ebonitemight.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.ebonitemight.R;

/**
 * The icon for a code of ConvertCondition. Codes of one kind of weather share an icon; anything
 * else, such as -1 before any fetch or 3200, gets the unknown icon.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int code, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getIconId(code));
    }

    private static int getIconId(int code) {
        switch (code) {
            case 2:
            case 4:
            case 37:
                return R.drawable.weather_storm;
            case 9:
            case 10:
            case 11:
            case 12:
                return R.drawable.weather_rain;
            case 5:
            case 8:
            case 14:
            case 16:
            case 17:
            case 41:
                return R.drawable.weather_snow;
            case 15:
                return R.drawable.weather_fog;
            case 32:
            case 36:
                return R.drawable.weather_clear;
            case 25:
            case 44:
                return R.drawable.weather_clouds;
            case 20:
            case 24:
                return R.drawable.weather_wind;
            default:
                return R.drawable.weather_unknown;
        }
    }
}
