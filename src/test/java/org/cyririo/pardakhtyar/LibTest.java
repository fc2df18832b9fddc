/*
 * Plain unit tests of pure helpers: Solar Hijri conversion around the new year, digit conversion,
 * amount formatting and Persian number words.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;

import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.junit.Test;

public class LibTest {
    @Test
    public void shamsiDatesOfKnownNewYears() {
        assertEquals("1403/01/01", ShamsiDateUtil.toShamsi(2024, 3, 20));
        assertEquals("1402/01/01", ShamsiDateUtil.toShamsi(2023, 3, 21));
        // The day before 1403's new year is the 29th of month 12, which checks the 30-day branch
        // of the month math.
        assertEquals("1402/12/29", ShamsiDateUtil.toShamsi(2024, 3, 19));
    }

    @Test
    public void digitsAndAmounts() {
        assertEquals("۱۲۳ ریال", Lib.persianNumber("123 ریال"));
        assertEquals("123 ریال", Lib.englishNumber("۱۲۳ ریال"));
        assertEquals("1,250,000", Lib.formatAmount("1250000"));
        assertEquals("1,250,000", Lib.formatAmount("1,250,000"));
        // Non-numeric text comes back as it was.
        assertEquals("abc", Lib.formatAmount("abc"));
    }

    @Test
    public void numberToPersianWords() {
        Lib.NumberToWordsConverter converter = new Lib.NumberToWordsConverter();
        assertEquals("صفر", converter.convert(0));
        assertEquals("یک هزار و دویست و پنجاه", converter.convert(1250));
        // The zero thousands group is skipped, so the millions join the units directly.
        assertEquals("دو میلیون و بیست و یک", converter.convert(2000021));
    }
}
