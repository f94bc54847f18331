/*
 * Parses a number with an optional unit and maps the unit to a TypedValue unit constant.
 * TypedValue.applyDimension then scales the value with the given display metrics, and the result
 * is rounded to whole pixels.
 */
package info.dataset.apollo.dynlayouts;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns dimension text of the dynamic layouts ("12dp", "10sp", "5px", "1in", "2mm", "3pt") into pixels.
 */
public class DimensionConverter {

    /**
     * Accepts an optional minus sign, an optional decimal part and surrounding spaces, and treats
     * a missing unit as pixels; "1.5dp" and " 4 " match, while ".5dp" and "1e3" do not.
     */
    private static final Pattern DIMENSION = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*(dp|dip|sp|px|pt|in|mm)?\\s*$");

    public static int stringToDimensionPixelSize(String dimension, DisplayMetrics metrics) {
        Matcher m = DIMENSION.matcher(dimension);
        if (!m.matches())
            throw new NumberFormatException("Invalid dimension : " + dimension);
        float value = Float.parseFloat(m.group(1));
        String unit = m.group(2) == null ? "px" : m.group(2);
        int unitType;
        switch (unit) {
            case "dp":
            case "dip":
                unitType = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "sp":
                unitType = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                unitType = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                unitType = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                unitType = TypedValue.COMPLEX_UNIT_MM;
                break;
            default:
                unitType = TypedValue.COMPLEX_UNIT_PX;
                break;
        }
        float px = TypedValue.applyDimension(unitType, value, metrics);
        // Like getDimensionPixelSize: rounded, and at least one pixel for a non-zero size.
        int Result = (int) (px >= 0 ? px + 0.5f : px - 0.5f);
        if (Result == 0 && value != 0)
            Result = value > 0 ? 1 : -1;
        return Result;
    }
}
