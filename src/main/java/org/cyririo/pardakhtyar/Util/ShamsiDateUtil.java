/*
 * Converts today's Gregorian date, or a given one, to a Solar Hijri yyyy/MM/dd string. The current
 * year is parsed back from that string's first field.
 */
package org.cyririo.pardakhtyar.Util;

import java.util.Calendar;
import java.util.Locale;

//تاریخ امروز به تقویم هجری شمسی
public class ShamsiDateUtil {

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public static String getCurrentShamsiDate() {
        Calendar c = Calendar.getInstance();
        return toShamsi(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static int GetCurrentShamsiYear() {
        return Integer.parseInt(getCurrentShamsiDate().split("/")[0]);
    }

    /** Gregorian year, month (1-12) and day to yyyy/MM/dd in the Solar Hijri calendar. */
    public static String toShamsi(int gy, int gm, int gd) {
        int gy2 = gm > 2 ? gy + 1 : gy;
        // After February gy2 is the next year, so this year's leap day is counted as well. For
        // 2024-03-20 the sum is 1094997, which leaves 0 days after the 33-year and 4-year steps,
        // giving 1403/01/01.
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days (6 × 31 = 186) and the rest 30. For 2024-03-19, 364
        // days are left, giving month 7+178/30 = 12 and day 1+178%30 = 29.
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd);
    }
}
