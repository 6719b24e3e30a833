/*
 * Represents a calendar date as year, month and day fields and converts it to and from a fixed
 * three-byte little-endian form, a yyyy-mm-dd text form, Calendar objects and Julian day numbers.
 * Every setter, decoder and parser routes through set(year, month, day) or set(julianDate), which
 * check the fields and mark the value initialized. Serialize and deserialize share one bit layout:
 * day in bits 0-4, month in bits 5-8 and year in bits 9-23. Day arithmetic converts to a Julian
 * day number, shifts it, and converts back.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Calendar;
import java.util.TimeZone;

public class Date extends BaseFieldType implements Comparable<Date>
{
    /**
     * Field type identifier of Date.
     */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_DATE;


    /**
     * Get field type.
     */
    @Override
    public short getType()
    {
        return FIELD_TYPE;
    }


    /** Default Constructor */
    public Date()
    {
    }


    /**
     * Constructor from the base abstract class.
     * @param fieldType IFieldType to assign the date from.
     */
    public Date(IFieldType fieldType) throws MiddlewareException
    {
        this();
        // Copies the source's fields through assign, which rejects any field type other than Date.
        assign(fieldType);
    }


    /**
     * Constructor from a native Date Calendar type.
     * @note That the date is copied, not shared.
     * @param c Calendar type to assign the Date from.
     */
    public Date(Calendar c)
    {
        // Month is read zero-based from the Calendar and shifted to one-based in the private
        // set(Calendar).
        this();
        try
        {
            set(c);
        }
        catch (MiddlewareException e)
        {
            // A rejected Calendar is printed and not rethrown, so the caller gets no error and the
            // fields are left as the default constructor set them.
            e.printStackTrace();
        }
    }


    /**
     * Constructor from a year, month and day
     * @param year Year
     * @param month Month
     * @param day Day
     */
    public Date(int year, int month, int day) throws MiddlewareException
    {
        this();
        set(year, month, day);
    }


    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Combines the three fields with the 17/37 multiply-and-add scheme, so dates that differ
        // only in day still hash differently.
        int result = 17;
        result = 37 * result + year;
        result = 37 * result + month;
        result = 37 * result + day;
        return result;
    }


    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Date))
        {
            return false;
        }

        Date item = (Date)o;

        // Two Dates are equal only when both are initialized and all three fields match; an
        // uninitialized Date equals nothing, not even itself.
        if (isInitialized && item.isInitialized)
        {
            return ((item.year  == this.year) &&
                    (item.month == this.month) &&
                    (item.day   == this.day));
        }
        else
        {
            return false;
        }
    }


    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Date rhs)
    {
        //
        // 'this' is the LHS and 'rhs' is the RHS
        //
        int result = 0;
        // An uninitialized Date orders before any initialized one, and two uninitialized Dates
        // compare as 0.
        if (!isInitialized())
            result = !rhs.isInitialized() ? 0 : -1;
        else
        {
            if (!rhs.isInitialized())
                result = 1;
            else
            {
                // Compares year, then month, then day, so 2023-12-31 orders before 2024-01-01.
                if (year > rhs.year)
                    result = 1;
                else if (year < rhs.year)
                    result = -1;
                else if (month > rhs.month)
                    result = 1;
                else if (month < rhs.month)
                    result = -1;
                else if (day > rhs.day)
                    result = 1;
                else if (day < rhs.day)
                    result = -1;
            }
        }

        return result;
    }


    /**
     * Validate the Date in the message and report where its body starts and how long it is.
     * @param messageValidator Validator positioned at the Date
     * @param serializedBodyOffset [Out] Offset of the body, may be null
     * @param serializedBodyLength [Out] Length of the body, may be null
     */
    public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException
    {
        // Records the offset before validation so the body length can be taken as the validator's
        // advance.
        int offset = messageValidator.getOffset();
        if (serializedBodyOffset != null)
            serializedBodyOffset[0] = offset;

        // With no expected length, any caller-supplied length check is skipped here.
        validateSerializedLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);

        if (serializedBodyLength != null)
            serializedBodyLength[0] = messageValidator.getOffset() - offset;
    }


    /**
     * Deserialize the Date from a raw body buffer.
     */
    public void deserializeBody(byte serializedBody[], int serializedBodyOffset, int serializedBodyLength) throws MiddlewareException
    {
        // The body must be exactly three bytes; any other length is rejected before reading.
        if (getMaxSerializedBodyLength() != serializedBodyLength)
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);

        long date = 0;
        int offset;
        // Assembles the bytes little-endian: bytes 0x6F, 0xD0, 0x0F give 0x0FD06F = 1036399, which
        // unpacks to year 2024, month 3, day 15.
        for (offset = 0; offset < serializedBodyLength; ++offset)
            date |= ((long)(serializedBody[offset+serializedBodyOffset] & 0xFF)) << (offset * 8);

        set((int)(date >> YEAR_OFFSET) & (int)((1L << YEAR_LENGTH) - 1),
            (int)(date >> MONTH_OFFSET) & (int)((1L << MONTH_LENGTH) - 1),
            (int)(date >> DAY_OFFSET) & (int)((1L << DAY_LENGTH) - 1));
    }


    /**
     * Deserialize the Date, which has no length byte, from the message.
     */
    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Date has no length prefix, so reading the length and body is the same as reading the
        // body.
        deserialize(messageValidator, maxSerializedBodyLength);
    }


    /**
     * @see IFieldType#deserializeLengthAndBody(MessageValidator)
     */
    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException
    {
        deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }


    /**
     * Validate the Date in the message.
     */
    static void validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Checks the expected length against the fixed three bytes unless no limit is given, then
        // skips those bytes without decoding them.
        int serializedBodyLength = getMaxSerializedBodyLength();
        if (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength &&
            serializedBodyLength != maxSerializedBodyLength)
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        messageValidator.validateBytes(serializedBodyLength);
    }


    /**
     * Deserialize the Date from the buffer.
     */
    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        int serializedBodyLength = getMaxSerializedBodyLength();
        if (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength &&
            serializedBodyLength != maxSerializedBodyLength)
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        // Reads the three bytes as one unsigned little-endian value, then masks out each field;
        // set then rejects out-of-range values such as month 0 or 13.
        long date = messageValidator.validateUnsignedBinaryIntegral(serializedBodyLength,
                                                                    MessageHandler.Endian.ENDIAN_LITTLE);
        set((int)(date >> YEAR_OFFSET) & (int)((1L << YEAR_LENGTH) - 1),
            (int)(date >> MONTH_OFFSET) & (int)((1L << MONTH_LENGTH) - 1),
            (int)(date >> DAY_OFFSET) & (int)((1L << DAY_LENGTH) - 1));
    }


    /**
     * Serialize the Date into the message.
     * @param messageBuilder Builder to append this instance to.
     * @param maxSerializedBodyLength Expected body length, or MAX_SERIALIZED_BODY_LENGTH_UNDEFINED for any.
     * @throws MiddlewareException
     */
    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException
    {
        // An uninitialized Date cannot be written, since it has no fields to pack.
        if (!isInitialized())
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);

        int serializedBodyLength = getMaxSerializedBodyLength();
        if (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength &&
            serializedBodyLength != maxSerializedBodyLength)
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);

        // Packs the fields into 24 bits: 2024-03-15 gives 2024 << 9 | 3 << 5 | 15 = 1036399,
        // written as bytes 0x6F, 0xD0, 0x0F.
        long date = year << YEAR_OFFSET | month << MONTH_OFFSET | day << DAY_OFFSET;
        messageBuilder.appendUIntegral(date,
                                       serializedBodyLength,
                                       MessageHandler.Endian.ENDIAN_LITTLE);
    }


    /**
     * @see IFieldType#serializeLengthAndBody(MessageBuilder)
     * @throws MiddlewareException
     */
    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // Date does not have a length byte, just serialize the body
        serialize(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }


    /**
     * Set the date.
     * @param year Year to set
     * @param month Month to set
     * @param day Day to set
     */
    public void set(int year, int month, int day) throws MiddlewareException
    {
        // A year larger than MAX_YEAR does not fit in the serialized form,
        // so it is rejected here.
        if ((year < 0) ||
            (year > MAX_YEAR) ||
            (month < 1) ||
            (month > MONTHS_PER_YEAR) ||
            (day < 1) ||
            (day > getDaysInMonth(year, month)))
        {
            // Checks the year and month ranges and the day's range for that month and year, so
            // 2023-02-29 and 2024-02-00 are rejected while 2024-02-29 is accepted.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        this.year = year;
        this.month = month;
        this.day = day;
        // Fields are assigned only after all checks pass, so a rejected call leaves the previous
        // value intact.
        isInitialized = true;
    }


    /**
     * Set the date.
     * @param julianDate Julian date to set
     * @throws MiddlewareException if Julian date is out of the supported range.
     */
    public void set(int julianDate) throws MiddlewareException
    {
        // Single-element arrays act as out parameters for the conversion.
        int[] y = new int[1];
        int[] m = new int[1];
        int[] d = new int[1];

        convertJulianToGregorianDate(julianDate, y, m, d);

        // The converted fields are checked in full, including lower bounds, so a Julian number
        // whose year falls outside 0 to MAX_YEAR is rejected.
        if ((y[0] >= 0) && (y[0] <= MAX_YEAR) && (m[0] >= 1) && (m[0] <= MONTHS_PER_YEAR) && (d[0] >= 1) && (d[0] <= getDaysInMonth(y[0], m[0])))
        {
            this.year = y[0];
            this.month = m[0];
            this.day = d[0];
            isInitialized = true;
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }


    /**
     * convert Date given Julian date to Gregorian date
     * @param julianDate Julian date to convert
     * @param y [Out] Year
     * @param m [Out] Month
     * @param d [Out] Day
     */
    public void convertJulianToGregorianDate(int julianDate, int[] y, int[] m, int[] d)
    {
        // Integer arithmetic conversion from a Julian day number to a Gregorian date

        int j = julianDate + 68569;
        // Traced for Julian day 2451545: j = 2520114, i = 68, then j = 36465, y = 99, j = 337, m =
        // 11, d = 1, and the final step gives 2000-01-01.
        int i = 4 * j / 146097;

        j = j - (146097 * i + 3) / 4;
        y[0] = 4000 * (j + 1) / 1461001;
        j = j - (1461 * y[0]) / 4 + 31;
        m[0] = (80 * j) / 2447;
        d[0] = j - 2447 * m[0] / 80;
        // Months are counted from March at this point; this step folds the values 11 and 12 back
        // to January and February and moves the year on by one.
        j = m[0] / 11;
        m[0] = m[0] + 2 - (12 * j);
        y[0] = 100 * (i - 49) + y[0] + j;
    }

    /**
     * Set the date to the Calendar type passed in.
     * @note Only year, month and day are taken from the Calendar.
     * @param c Calendar type to set the date to.
     */
    private void set(Calendar c) throws MiddlewareException
    {
        set(c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * February is listed as 28 days; getDaysInMonth adds the leap day.
     */
    static int []daysInMonthList = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};


    /**
     * Get the maximum number of days in a month for a given date.
     * @param year
     * @param month
     * @return Number of days in the month for the given year.
     */
    public static int getDaysInMonth(int year, int month)
    {
        // Month is one-based and indexes the table at month - 1, so callers must pass 1 to 12;
        // February gains one day in leap years.
        return daysInMonthList[month - 1] + ((Month.FEBRUARY.getId() == month && isLeapYear(year)) ? 1 : 0);
    }


    /**
     * @return The maximum serialized length a Date can be
     */
    public static int getMaxSerializedBodyLength()
    {
        // Returns 3, the fixed size of every serialized Date.
        return MAX_SERIALIZED_BODY_LENGTH;
    }


    /**
     * Determine if an year is a leap year or not given year
     * @param year date to query if in a leap year
     * @returns true if the date is in a leap year, false otherwise
     */
    private static boolean isLeapYear(int year)
    {
        // Gregorian rule: years divisible by 4 are leap years unless divisible by 100 but not by
        // 400, so 1900 is not a leap year and 2000 is.
        if (year % 4 != 0)
            return false;

        if (year % 100 != 0)
            return true;

        if (year % 400 != 0)
            return false;

        return true;
    }


    /**
     * @return The Date as a string
     */
    @Override
    public String toString()
    {
        if (!isInitialized())
            return "[NotInitialized]";

        // The builder is created on first use and reused, being cleared before each call.
        if (null == sbHelper)
            sbHelper = new StringBuilder();

        sbHelper.setLength(0);

        // YYYY-MM-DD
        sbHelper.append(year);
        sbHelper.append("-");

        // Pads month and day to two digits, but the year is printed as is, so year 5 gives
        // "5-01-02".
        if (month < 10)
            sbHelper.append("0");
        sbHelper.append(month);

        sbHelper.append("-");

        if (day < 10)
            sbHelper.append("0");
        sbHelper.append(day);

        return sbHelper.toString();
    }


    /**
     * Assign to this Date using an abstract IFieldType
     * @param fieldType IFieldType to assign from
     * @throws MiddlewareException if the fieldType parameter is not a
     *         Date type.
     */
    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException
    {
        // Self-assignment returns at once.
        if (fieldType == this)
            return;
        // Type ids are compared before the cast, so the cast below only sees Date instances.
        if (getType() != fieldType.getType())
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);

        Date assignFrom = (Date)fieldType;
        // An uninitialized source resets this Date instead of copying its fields.
        if (assignFrom.isInitialized)
            set(assignFrom.year, assignFrom.month, assignFrom.day);
        else
            reset();
    }


    /**
     * Get the day.
     * @return Day
     */
    public int getDay()
    {
        return day;
    }


    /**
     * Get the month.
     * @return Month
     */
    public int getMonth()
    {
        return month;
    }


    /**
     * Get the year.
     * @return Year
     */
    public int getYear()
    {
        return year;
    }


    /**
     * Return the calendar in the machine's time zone
     * Get the Calendar
     * @return The Date as a calendar
     * @throws MiddlewareException if Date not initialized
     */
    public Calendar getCalendar() throws MiddlewareException
    {
        if (!isInitialized())
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);

        // The Calendar starts at the current instant in the default time zone; setting each date
        // field and zeroing the time gives local midnight of this date.
        Calendar c = Calendar.getInstance();

        c.set(Calendar.YEAR, getYear());
        // Calendar months are zero-based, so one is subtracted from the stored month.
        c.set(Calendar.MONTH, getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, getDay());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }


    /**
     * Get the Date into the Calendar
     * @param timeZone TimeZone to get the date in
     * @return The Date as a calendar
     * @throws MiddlewareException if Date not initialized
     */
    public Calendar getCalendar(TimeZone timeZone) throws MiddlewareException
    {
        if (!isInitialized())
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);

        // Same as the no-argument form, but midnight is taken in the given time zone.
        Calendar c = Calendar.getInstance(timeZone);

        c.set(Calendar.YEAR, getYear());
        c.set(Calendar.MONTH, getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, getDay());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }


    /**
     * Traced for 2000-01-01: (month - 14) / 12 is -1 under Java's truncating division, and the
     * terms 2483334 + 336 - 51 + 1 - 32075 sum to 2451545.
     */
    public static int convertGregorianToJulianDate(int year, int month, int day)
    {
        // Integer arithmetic conversion from a Gregorian date to a Julian day number
        return (1461 * (year + 4800 + (month - 14) / 12)) / 4
             + (367 * (month - 2 - 12 * ((month - 14) / 12))) / 12
                   - (3 * ((year + 4900 + (month - 14) / 12) / 100)) / 4
                   + day - 32075;
    }


    /**
     * Parse the Date from its yyyy-mm-dd text form.
     */
    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException
    {
        // Reads four ASCII digits for the year, then consumes one byte as the separator.
        int y = (int)messageValidator.validateUnsignedAsciiIntegral(4);
        messageValidator.validateBytes(1);
        // Month 0 passes this range check but is rejected by set below.
        int m = (int)messageValidator.validateUnsignedAsciiIntegralInt(2, 0, MONTHS_PER_YEAR, null);
        messageValidator.validateBytes(1);
        // When the month is 0 the day bound is 0 instead of a table lookup, since getDaysInMonth
        // would index the table at -1.
        int d = (int)messageValidator.validateUnsignedAsciiIntegralInt(2, 0,
                                                                       (0 != m) ? getDaysInMonth(y, m) : 0,
                                                                       null);
        // Any trailing bytes after the day make the whole text invalid.
        if (!messageValidator.isEndOfMessage())
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);

        //
        // Finally set the value
        //
        set(y, m, d);
    }


    /**
     * @see IFieldType#getFromStringFormat()
     */
    @Override
    public String getFromStringFormat()
    {
        return "yyyy-mm-dd";
    }


    /**
     * @see IFieldType#getSerializedLength()
     */
    @Override
    public long getSerializedLength()
    {
        // Date does not have a length byte
        return getSerializedBodyLength();
    }


    /**
     * @return The serialized body length, or 0 if not initialized.
     */
    private long getSerializedBodyLength()
    {
        // An uninitialized Date reports a serialized length of 0, otherwise the fixed 3.
        return (isInitialized() ? getMaxSerializedBodyLength() : 0);
    }


    /**
     * Same as the body length, because a Date is written with no length prefix.
     */
    public static int getMaxSerializedLength()
    {
        // The Date object does not contain the length bytes
        return getMaxSerializedBodyLength();
    }


    /**
     * @return Date set to the local date of the Date in the local timezone.
     */
    public static Date createLocalDate()
    {
        // Uses the current date in the default time zone; only year, month and day are kept.
        Calendar c = Calendar.getInstance();
        Date date = new Date(c);
        return date;
    }


    /**
     * @return Date set to the local date of the Date in the specified timezone.
     */
    public static Date createLocalDate(TimeZone timeZone)
    {
        Calendar c = Calendar.getInstance(timeZone);
        Date date = new Date(c);
        return date;
    }


    /**
     * Add 'days' to the current date
     * @param days
     * @throws MiddlewareException if Date is not initialized, or if the value 
     *         of a 32-bit interval is invalid (too large or too small).
     */
    public void add(Days days) throws MiddlewareException
    {
        // Adding zero days returns before any conversion.
        if (!isInitialized())
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);

        if (0 != days.getValue())
        {
            int julianDate = convertGregorianToJulianDate(year, month, day);

            // The Julian sum must stay within int range, and a negative step may not take it below
            // 0; set then checks that the year stays within 0 to MAX_YEAR.
            if ((days.getValue() > 0 &&  days.getValue() > ((long)Integer.MAX_VALUE - julianDate)) ||
                (days.getValue() < 0 && -days.getValue() > julianDate))
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            // The cast to int is reached only after the range check above.
            julianDate += (int)days.getValue();
            set(julianDate);
        }
    }


    /**
     * Subtract 'days' to the current date
     * @param days Interval in days
     * @throws MiddlewareException if Date is not initialized, or if the value 
     *         of a 32-bit interval is invalid (too large or too small).
     */
    public void subtract(Days days) throws MiddlewareException
    {
        // Mirrors add with the signs swapped: subtracting a negative count is checked like adding
        // a positive one.
        if (!isInitialized())
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);

        if (0 != days.getValue())
        {
            int julianDate = convertGregorianToJulianDate(year, month, day);

            if ((days.getValue() > 0 &&  days.getValue() > julianDate) ||
                (days.getValue() < 0 && -days.getValue() > ((long)Integer.MAX_VALUE - julianDate)))
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            julianDate -= (int)days.getValue();
            set(julianDate);
        }
    }


    /**
     * The number of months, used as the upper bound in set and fromString.
     */
    static final int MONTHS_PER_YEAR = 12;
    static final int DAYS_PER_WEEK = 7;
    static final int DAYS_PER_MONTH = 31;

    /**
     * Day is bits 0-4 (31 = 5 bits)
     */
    static final int DAY_OFFSET = 0;
    /**
     * Five bits hold day values up to 31.
     */
    static final int DAY_LENGTH = 5;
    /**
     * Month is the next 4 bits (bits 5-8)
     */
    static final int MONTH_OFFSET = DAY_OFFSET+DAY_LENGTH;
    /**
     * Four bits hold month values up to 15, of which only 1 to 12 pass set.
     */
    static final int MONTH_LENGTH = 4;
    /**
     * Year is the next 15 bits (bits 9-23)
     */
    static final int YEAR_OFFSET = MONTH_OFFSET+MONTH_LENGTH;
    /**
     * Fifteen bits hold years up to 32767, which is MAX_YEAR.
     */
    static final int YEAR_LENGTH = 15;
    /**
     * Total bit width of the packed date; day, month and year fill 5 + 4 + 15 = 24 bits.
     */
    static final int MAX_OFFSET = 24;

    /**
     * A new days structure to allow the construction from a single long
     * See #add(Days) and #subtract(Days)
     */
    public static class Days
    {
        /**
         * Holds the signed day count; add and subtract check its range before using it.
         */
        public Days(long value)
        {
            this.value = value;
        }


        public long getValue()
        {
            return value;
        }


        public void setValue(long value)
        {
            this.value = value;
        }


        private long value;
    }

    /**
     * Largest values each bit field can hold: 31 days, 15 months and 32767 years.
     */
    static final int MAX_DAY = (1 << DAY_LENGTH) - 1;
    static final int MAX_MONTH = (1 << MONTH_LENGTH) - 1;
    static final int MAX_YEAR = (1 << YEAR_LENGTH) - 1;

    /**
     * Maximum amount of body bytes required in serialization.
     */
    static final int MAX_SERIALIZED_BODY_LENGTH = (MAX_OFFSET + 7) / 8;

    /**
     * Maps month numbers to names, with 0 as UNDEFINED; here only FEBRUARY's id is used, in
     * getDaysInMonth.
     */
    enum Month
    {
        UNDEFINED(0, "Undefined"),
        JANUARY(1, "January"),
        FEBRUARY(2, "February"),
        MARCH(3, "March"),
        APRIL(4, "April"),
        MAY(5, "May"),
        JUNE(6, "June"),
        JULY(7, "July"),
        AUGUST(8, "August"),
        SEPTEMBER(9, "September"),
        OCTOBER(10, "October"),
        NOVEMBER(11, "November"),
        DECEMBER(12, "December");
    
        private Month(int id, String tag)
        {
            this.id = id;
            this.tag = tag;
        }
        
        public int getId()
        {
            return id; 
        }
        
        public String getTag()
        {
            return tag; 
        }
        
        private int id;
        private String tag;
    }
    

    /**
     * The fields hold values only when the Date is initialized; set is the only path shown that
     * assigns them.
     */
    private int year;
    private int month;
    private int day;
}
