/*
 * Exercises arithmetic and ordering on the field types: exact and approximate Rational add,
 * subtract, multiply and divide, calendar-aware Date and DateTime shifts, and compareTo on
 * DateTime, Time and TRational. The approximate forms are called with a false second argument.
 * When the exact result would overflow a long, they are expected to move to a coarser denominator,
 * and to throw OUT_OF_RANGE when no such step helps. Values are built with set or fromString and
 * checked through toString, getDenominator or status codes.
 */
package com.ralnotro.middleware.fieldtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Rational.Denominator;

public class ArithmeticTest {

    /**
     * Sets the numerator against the given denominator, so rational(3, DENOMINATOR_8TH) is 3/8.
     */
    private static Rational rational(long numerator, Denominator denominator) throws MiddlewareException {
        Rational rational = new Rational();
        rational.set(numerator, denominator);
        return rational;
    }

    @Test
    public void rationalAddAndSubtract() throws MiddlewareException {
        Rational sum = new Rational();
        sum.fromString("1.25");
        // 1.25 + 3/8 = 1.625. Subtracting 5/8 then gives exactly 1, printed without a fraction,
        // and 1 is greater than 99/100.
        sum.add(rational(3, Denominator.DENOMINATOR_8TH));
        assertEquals("1.625", sum.toString());
        sum.subtract(rational(5, Denominator.DENOMINATOR_8TH));
        assertEquals("1", sum.toString());
        assertTrue(sum.compareTo(rational(99, Denominator.DENOMINATOR_2DP)) > 0);
    }

    @Test
    public void approximateResultsRescaleFromTheOperands() throws MiddlewareException {
        // Long.MAX_VALUE / 2 + 10 is 4611686018427387913, so the sum of two such numerators
        // overflows a long.
        long half = Long.MAX_VALUE / 2 + 10;
        // overflow at 3DP and at 2DP: the sum lands on 2DP, computed from the operands
        Rational sum = rational(half, Denominator.DENOMINATOR_2DP);
        sum.add(rational(half, Denominator.DENOMINATOR_3DP), false);
        // 46116860184273879.13 + 4611686018427387.913 = 50728546202701267.043, which is held to
        // two places as .04.
        assertEquals("50728546202701267.04", sum.toString());

        Rational difference = rational(-half, Denominator.DENOMINATOR_2DP);
        difference.subtract(rational(half, Denominator.DENOMINATOR_3DP), false);
        assertEquals("-50728546202701267.04", difference.toString());

        // a multiplier steps to the next coarser multiplier
        Rational multiplied = rational(half, Denominator.DENOMINATOR_X1E1);
        multiplied.add(rational(half, Denominator.DENOMINATOR_X1E1), false);
        // Doubling half overflows at X1E1, so both numerators are taken at X1E2, and the
        // denominator reports that step.
        assertEquals(Denominator.DENOMINATOR_X1E2, multiplied.getDenominator());

        try {
            // Without the false argument the overflow is not approximated, so the add throws.
            rational(half, Denominator.DENOMINATOR_2DP).add(rational(half, Denominator.DENOMINATOR_2DP));
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_OUT_OF_RANGE, e.getStatusCode());
        }
        try {
            // At X1E9 even the approximate form gives up and throws.
            rational(half, Denominator.DENOMINATOR_X1E9).add(rational(half, Denominator.DENOMINATOR_X1E9), false);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_OUT_OF_RANGE, e.getStatusCode());
        }
    }

    @Test
    public void approximateProductsAndQuotients() throws MiddlewareException {
        // 10^15 * 10^15 would need a multiplier of 10^12; zero divides nothing
        Rational[] cases = {rational(1000000000000000L, Denominator.DENOMINATOR_WHOLE), rational(5, Denominator.DENOMINATOR_WHOLE)};
        for (Rational rational : cases) {
            try {
                if (rational == cases[0])
                    rational.multiply(rational(1000000000000000L, Denominator.DENOMINATOR_WHOLE), false);
                else
                    rational.divide(new UInt(0));
                fail();
            } catch (MiddlewareException e) {
                assertEquals(StatusCode.STATUS_CODE_OUT_OF_RANGE, e.getStatusCode());
            }
        }
        // the divisor product overflows: (10^15 + 1) / 512 / (3 * 10^16 + 1) is about 0.0000651
        Rational quotient = rational(1000000000000001L, Denominator.DENOMINATOR_512TH);
        // 512 times (3 * 10^16 + 1) is about 1.5 * 10^19, which is past Long.MAX_VALUE. The
        // quotient therefore cannot be formed exactly, and the result is 0.000065104 to nine
        // places.
        quotient.divide(rational(30000000000000001L, Denominator.DENOMINATOR_WHOLE), false);
        assertEquals("0.000065104", quotient.toString());
    }

    @Test
    public void dateAndTimeArithmetic() throws MiddlewareException {
        Date date = new Date();
        date.fromString("2024-02-28");
        // 2024 is a leap year, so two days after February 28 passes February 29 and lands on March
        // 1.
        date.add(new Date.Days(2));
        assertEquals("2024-03-01", date.toString());

        DateTime dateTime = new DateTime();
        dateTime.fromString("2024-12-31 23:59:30");
        // Adding 45 seconds to 23:59:30 carries through the minute, hour, day, month and year.
        dateTime.add(new Time.Seconds(45));
        assertEquals("2025-01-01 00:00:15", dateTime.toString());
        // spans past an int of milliseconds
        dateTime.fromString("2024-01-01 00:00:00");
        dateTime.add(new Time.Hours(1000));
        // 1000 hours is 3.6 * 10^9 ms, which is past Integer.MAX_VALUE. 41 days and 16 hours after
        // January 1 is February 11 at 16:00.
        assertEquals("2024-02-11 16:00:00", dateTime.toString());
        dateTime.fromString("2024-03-01 00:00:00");
        dateTime.subtract(new Time.Seconds(3000000));
        // 3,000,000 s is 34 days, 17 hours and 20 minutes. Going back from March 1 across
        // February's 29 days lands on January 26 at 06:40.
        assertEquals("2024-01-26 06:40:00", dateTime.toString());
        dateTime.fromString("2024-12-31 23:59:30");
        dateTime.add(new Time.Seconds(45));
        DateTime earlier = new DateTime();
        earlier.fromString("2024-12-31 23:59:30");
        // dateTime now lies in 2025, so the comparison must order values across the year boundary.
        assertTrue(earlier.compareTo(dateTime) < 0);

        Time time = new Time();
        time.fromString("10:00:00");
        Time later = new Time();
        later.fromString("10:00:00.001");
        // Milliseconds count in the comparison, so the value one millisecond later is greater.
        assertTrue(time.compareTo(later) < 0);

        TRational small = new TRational();
        small.fromString("1.25");
        TRational large = new TRational();
        large.fromString("1.5");
        assertTrue(small.compareTo(large) < 0);
    }
}
