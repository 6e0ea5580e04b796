/*
 * Stand-in for the platform's SizeUnit: data size units (1024 apart) and conversion of a size to
 * the unit that reads best.
 */
package com.alvitra.slex;

import java.util.Locale;

public enum SizeUnit
{
    BYTES("B"),
    KILOBYTES("KB"),
    MEGABYTES("MB"),
    GIGABYTES("GB"),
    TERABYTES("TB");

    private final String symbol;

    SizeUnit(String symbol)
    {
        this.symbol = symbol;
    }

    /**
     * A size in the largest unit in which it is at least 1, e.g. 1536 BYTES is 1.5 KB.
     */
    public static Size convertToBestFractional(long value, SizeUnit unit)
    {
        double size = value;
        int index = unit.ordinal();
        while (index < values().length - 1 && Math.abs(size) >= 1024) {
            size /= 1024;
            index++;
        }
        return new Size(size, values()[index]);
    }

    /**
     * A size as a whole number in the largest unit that holds it exactly, e.g. 2048 BYTES is "2 KB"
     * and 1536 BYTES is "1536 B".
     */
    public static String convertToBestEvent(long value, SizeUnit unit)
    {
        int index = unit.ordinal();
        while (value != 0 && index < values().length - 1 && value % 1024 == 0) {
            value /= 1024;
            index++;
        }
        return value + " " + values()[index].symbol;
    }

    public static class Size
    {
        private final double value;
        private final SizeUnit unit;

        Size(double value, SizeUnit unit)
        {
            this.value = value;
            this.unit = unit;
        }

        /**
         * E.g. "1.50 KB" for precision 2; a count of bytes has no decimals ("512 B").
         */
        public String toStringWithPrecision(int precision)
        {
            int digits = unit == BYTES ? 0 : precision;
            return String.format(Locale.ROOT, "%." + digits + "f %s", value, unit.symbol);
        }
    }
}
