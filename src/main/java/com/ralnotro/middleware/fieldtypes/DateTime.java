/*
 * Holds a calendar date and a time of day as a pair of Date and Time objects and moves that pair
 * between forms: message bytes through MessageValidator and MessageBuilder, a text form of date,
 * one space and time, java.util.Calendar, and a count of seconds or milliseconds built from the
 * Julian day number. Serialization writes the Date part and then the Time part, splitting any
 * length limit between them, and deserialization reads them in the same order. Arithmetic turns
 * the whole value into total milliseconds, adjusts that number and rebuilds both parts through
 * set(long, long). Most operations need isInitialized, inherited from BaseFieldType, and throw
 * NOT_INITIALIZED without it.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>The DateTime class represents a Date and Time.  The Date is represented by a Date object and the Time is represented with a Time object (see Date and Time help topics).</p>
 */
public class DateTime extends BaseFieldType implements java.lang.Comparable<DateTime> {
    /**
     * Type code returned by getType; assign rejects any source whose getType differs from this
     * value.
     */
    public final static short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_DATE_TIME;
    /**
     * Keeps the fresh Date and Time made by the field initializers; every other constructor chains
     * here before replacing or filling them.
     */
    public DateTime() { }

    public short getType() { return FIELD_TYPE; }

    /**
     * Copies through assign, so a source of another field type throws MISMATCH, and the values are
     * copied into this object's own Date and Time instead of sharing the source's.
     */
    public DateTime(IFieldType fieldType) throws MiddlewareException {
        this();
        this.assign(fieldType);
    }
    /**
     * Both parts are read from the same Calendar, so date and time describe one moment as that
     * Calendar sees it.
     */
    public DateTime(Calendar c) throws MiddlewareException {
        this();
        date = new Date(c);
        time = new Time(c);
        isInitialized = true;
    }
    public DateTime(int year, int month, int day, int hour, int minute, int second) throws MiddlewareException {
        this();
        date = new Date(year, month, day);
        time = new Time(hour, minute, second);
        isInitialized = true;
    }
    public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) throws MiddlewareException {
        this();
        date = new Date(year, month, day);
        time = new Time(hour, minute, second, millisecond);
        isInitialized = true;
    }
    /**
     * Stores the given objects by reference and marks the value initialized without checking them,
     * so later changes to those objects show through here.
     */
    public DateTime(Date date, Time time) throws MiddlewareException {
        this();
        this.date = date;
        this.time = time;
        isInitialized = true;
    }

    /**
     * Sums the two parts' hashes, so two initialized values that equals accepts always hash alike.
     */
    public int hashCode() { 
        return date.hashCode() + time.hashCode(); 
    }

    /**
     * Returns false whenever either side is uninitialized, even when an uninitialized object is
     * compared with itself.
     */
    public boolean equals(Object o) { 
        if (!(o instanceof DateTime)) {
            return false;
        }
        DateTime item = (DateTime)o;
        if (isInitialized && item.isInitialized) {
            return date.equals(item.date) && time.equals(item.time);
        }
        return false;
    }

    /**
     * An uninitialized value sorts before an initialized one and two uninitialized values compare
     * equal; otherwise the date decides and the time only breaks ties, so 2 Jan 00:00 sorts after
     * 1 Jan 23:59.
     */
    public int compareTo(DateTime rhs) {
        if (!isInitialized()) {
            return !rhs.isInitialized()?0:-1;
        }
        int dateCompare = date.compareTo(rhs.date);
        return dateCompare==0?time.compareTo(rhs.time):dateCompare;
    }

    /**
     * Current moment read from a Calendar set to GMT, so the fields hold UTC wall-clock values
     * rather than local ones.
     */
    public static DateTime createUtcDateTime() throws MiddlewareException { return new DateTime(Calendar.getInstance(TimeZone.getTimeZone("GMT"))); }
    /**
     * Records where the value starts and how many bytes validation consumed into the first slot of
     * each array, skipping an array passed as null; if the offset is 10 before and 18 after, the
     * length slot gets 8.
     */
    public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
        int offset = messageValidator.getOffset();
        if (serializedBodyOffset != null) {
            serializedBodyOffset[0] = offset;
        }
        // "No limit" is passed straight through to both parts.
        validateSerializedLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
        if (serializedBodyLength != null) {
            serializedBodyLength[0] = messageValidator.getOffset() - offset;
        }
    }
    /**
     * No separate length is read here; the length-and-body form goes straight to deserialize.
     */
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        deserialize(messageValidator, maxSerializedBodyLength);
    }
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
        deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }
    /**
     * Checks the Date bytes and then the Time bytes, each against its own share of the limit, in
     * the order serialize writes them.
     */
    static void validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
        long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);
        Date.validateSerializedLengthAndBody(messageValidator, dateMaxSerializedBodyLength);
        Time.validateSerializedLengthAndBody(messageValidator, timeMaxSerializedBodyLength);
    }
    /**
     * Parses into local objects and installs them only after both succeed, so a bad Time leaves
     * this object's previous value and flag as they were.
     */
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
        long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);
        Date date = new Date();
        date.deserialize(messageValidator, dateMaxSerializedBodyLength);
        Time time = new Time();
        time.deserialize(messageValidator, timeMaxSerializedBodyLength);
        this.date = date;
        this.time = time;
        this.isInitialized = true;
    }

    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
        serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        serialize(messageBuilder, maxSerializedBodyLength);
    }
    /**
     * Both limits are worked out before anything is written, so an uninitialized value or a limit
     * that is too small throws before any bytes reach the builder.
     */
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
        long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);

        date.serialize(messageBuilder, dateMaxSerializedBodyLength);
        time.serialize(messageBuilder, timeMaxSerializedBodyLength);
    }
    /**
     * With a real limit, the date always gets its own fixed maximum, and the limit must be
     * strictly larger; if Date's maximum were 4, a limit of 4 throws INVALID_PARAMETER and a limit
     * of 10 gives the date 4.
     */
    private static long getDateMaxSerializedBodyLength(long maxSerializedBodyLength) throws MiddlewareException {
        long dateMaxSerializedBodyLength;
        if (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength) {
            dateMaxSerializedBodyLength = Date.getMaxSerializedBodyLength();
            if (dateMaxSerializedBodyLength >= maxSerializedBodyLength) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        } else {
            dateMaxSerializedBodyLength = MAX_SERIALIZED_BODY_LENGTH_UNDEFINED;
        }
        return dateMaxSerializedBodyLength;
    }
    /**
     * The time gets what the date leaves over: with a limit of 10 and a date maximum of 4 the time
     * may use 6. The same check is repeated so that each helper enforces it alone.
     */
    private static long getTimeMaxSerializedBodyLength(long maxSerializedBodyLength) throws MiddlewareException {
        long timeMaxSerializedBodyLength;
        if (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength) {
            long dateMaxSerializedBodyLength = Date.getMaxSerializedBodyLength();
            if (dateMaxSerializedBodyLength >= maxSerializedBodyLength) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
            timeMaxSerializedBodyLength = maxSerializedBodyLength - dateMaxSerializedBodyLength;
        } else {
            timeMaxSerializedBodyLength = MAX_SERIALIZED_BODY_LENGTH_UNDEFINED;
        }
        return timeMaxSerializedBodyLength;
    }
    public Date getDate() { return date; }
    public Time getTime() { return time; }

    /**
     * Reuses the inherited sbHelper buffer, cleared with setLength(0), and joins the parts with
     * one space, the separator fromString looks for.
     */
    public String toString() {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }

        if (sbHelper == null) {
            sbHelper = new StringBuilder();
        }
        sbHelper.setLength(0);
        sbHelper.append(date.toString());
        sbHelper.append(" ");
        sbHelper.append(time.toString());
        return sbHelper.toString();
    }

    /**
     * Same layout as toString(), with the choice about milliseconds passed on to the Time part
     * only.
     */
    public String toString(boolean shouldDisplayMilliseconds) {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }

        if (sbHelper == null) {
            sbHelper = new StringBuilder();
        }
        sbHelper.setLength(0);
        sbHelper.append(date.toString());
        sbHelper.append(" ");
        sbHelper.append(time.toString(shouldDisplayMilliseconds));
        return sbHelper.toString();
    }

    /**
     * Self-assignment returns at once; otherwise the flag is copied and the parts are assigned
     * into this object's existing Date and Time, so no objects are shared with the source.
     */
    public void assign(IFieldType fieldType) throws MiddlewareException {
        if (fieldType == this) {
            return;
        }
        if (getType() != fieldType.getType()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }
        DateTime assignFrom = (DateTime)fieldType;
        this.isInitialized = assignFrom.isInitialized;
        this.date.assign(assignFrom.date);
        this.time.assign(assignFrom.time);
    }

    /**
     * Floor division of seconds into a day number: with N seconds per day, -1 gives 0 and then -1
     * for the nonzero remainder, so it lands on day -1, while -N divides exactly to -1 and gets no
     * extra step.
     */
    public static int getJulianDate(long julianDateTime) {
        return (int)(julianDateTime / Time.Seconds.NUMBER_PER_DAY + ((julianDateTime < 0 && (julianDateTime % Time.Seconds.NUMBER_PER_DAY != 0)) ? -1 : 0));
    }
    
    /**
     * Remainder kept in 0 to N-1 to match getJulianDate: -1 gives (N - 1) % N = N - 1, the last
     * second of day -1.
     */
    public static int getJulianTime(long julianDateTime) {
        return (int)((Time.Seconds.NUMBER_PER_DAY + (julianDateTime % Time.Seconds.NUMBER_PER_DAY)) % Time.Seconds.NUMBER_PER_DAY);
    }

    public short getHour() {
        return time.getHour();
    }
    public short getMillisecond() {
        return time.getMillisecond();
    }
    public short getMinute() {
        return time.getMinute();
    }
    public short getSecond() {
        return time.getSecond();
    }

    public int getDay() {
        return date.getDay();
    }
    public int getMonth() {
        return date.getMonth();
    }
    public int getYear() {
        return date.getYear();
    }
    /**
     * Day number times 86400 seconds plus seconds into the day; the long literal makes the product
     * long so far dates do not overflow int.
     */
    public static long convertGregorianToJulianDateTime(int year, int month, int day, short hour, short minute, short second) {
        return (Date.convertGregorianToJulianDate(year, month, day) * 86400L) + 
            Time.convertGregorianToJulianTime(hour, minute, second);
    }

    /**
     * <p>Returns a DateTime object that represents the current local time.</p>
     * 
     * @return The current local DateTime. The current local DateTime can be obtained by calling: <code>DateTime.createLocalDateTime()</code>.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public static DateTime createLocalDateTime() throws MiddlewareException {
        return new DateTime(Calendar.getInstance());
    }
    /**
     * <p>Returns a DateTime object that represents the time in the specified time zone.</p>
     * 
     * @param timeZone The timeZone to base the DateTime object on.
     * @return The DateTime. The current DateTime can be obtained by calling: <code>DateTime createLocalDateTime(timeZone)</code>.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public static DateTime createLocalDateTime(TimeZone timeZone) throws MiddlewareException {
        return new DateTime(Calendar.getInstance(timeZone));
    }
    /**
     * Uses the default time zone; Calendar starts at the current moment, so the millisecond must
     * be set separately, and the month is shifted down because Calendar months start at 0 while
     * this class's start at 1.
     */
    public Calendar getCalendar() throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        Calendar c = Calendar.getInstance();

        c.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSecond());
        c.set(Calendar.MILLISECOND,time.getMillisecond());

        return c;
    }

    /**
     * <p>Returns a Calendar holding this date and time in the specified timeZone.</p>
     * 
     * @param timeZone The timeZone to base the Calendar on.
     * @return The Calendar. It can be obtained by calling: <code>DateTime.getCalendar(timeZone)</code>.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public Calendar getCalendar(TimeZone timeZone) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        Calendar c = Calendar.getInstance(timeZone);

        // The stored fields are placed as wall-clock values in the given zone, not converted from
        // any other zone.
        c.set(getYear(), getMonth() - 1, getDay(), time.getHour(), time.getMinute(), time.getSecond());
        c.set(Calendar.MILLISECOND,time.getMillisecond());

        return c;
    }

    /**
     * <p>Changes the time zone.</p>
     * 
     * @param fromTimeZone The timeZone to change the date and time from.
     * @param toTimeZone The timeZone to change the date and time to.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public void changeTimeZone(TimeZone fromTimeZone, TimeZone toTimeZone) throws MiddlewareException {
        // Changes this object's own date and time in place.
        changeTimeZone(date, time, fromTimeZone, toTimeZone);
    }

    /**
     * <p>Changes the time zone.</p>
     *
     * @param fromTimeZone The timeZone to change the date and time from.
     * @param toTimeZone The timeZone to change the date and time to.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public void changeTimeZone(String fromTimeZone, String toTimeZone) throws MiddlewareException {
        changeTimeZone(date, time, fromTimeZone, toTimeZone);
    }

    /**
     * <p>Changes the time zone.</p>
     *
     * @param date The date value to change.
     * @param time The time value to change.
     * @param fromTimeZone The timeZone to change the date and time from.
     * @param toTimeZone The timeZone to change the date and time to.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public static void changeTimeZone(Date date, Time time, String fromTimeZone, String toTimeZone) throws MiddlewareException {
        // Zone IDs that TimeZone does not recognise resolve to GMT rather than failing.
        changeTimeZone(date, time, TimeZone.getTimeZone(fromTimeZone), TimeZone.getTimeZone(toTimeZone));
    }

    /**
     * <p>Changes the time zone.</p>
     * 
     * @param date The date value to change.
     * @param time The time value to change.
     * @param fromTimeZone The timeZone to change the date and time from.
     * @param toTimeZone The timeZone to change the date and time to.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public static void changeTimeZone(Date date, Time time, TimeZone fromTimeZone, TimeZone toTimeZone) throws MiddlewareException {
        // Reads the wall-clock value as a moment in the from zone and then reads that same moment
        // in the to zone; 23:30 in GMT moved to a zone two hours ahead becomes 01:30 on the next
        // date. The given objects are updated in place.
        if (!date.isInitialized() || !time.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        Calendar c1 = Calendar.getInstance(fromTimeZone);
        c1.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSecond());
        c1.set(Calendar.MILLISECOND,time.getMillisecond());

        long timeInMillis = c1.getTimeInMillis();
        // The time zone is changed and the saved moment is set again, so the fields read next are
        // computed in the target zone from the same instant.
        c1.setTimeZone(toTimeZone);
        c1.setTimeInMillis(timeInMillis);

        date.set(c1.get(Calendar.YEAR) ,c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE));
        time.set(c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND), c1.get(Calendar.MILLISECOND));
    }

    /**
     * <p>Changes the time zone.</p>
     * 
     * @param date The date value to change.
     * @param time The time value to change.
     * @param fromTimeZone The timeZone to change the date and time from.
     * @param toTimeZone The timeZone to change the date and time to.
     * @param fromCalendar The from Calendar.
     * @param toCalendar The to Calendar.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public static void changeTimeZone(Date date, Time time, TimeZone fromTimeZone, TimeZone toTimeZone, Calendar fromCalendar, Calendar toCalendar) throws MiddlewareException {
        // Works like the four-argument form but reuses the caller's Calendars, whose time zones
        // and fields are both overwritten.
        if (null == date || !date.isInitialized() || null == time || !time.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        fromCalendar.setTimeZone(fromTimeZone);
        fromCalendar.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSecond());
        fromCalendar.set(Calendar.MILLISECOND,time.getMillisecond());

        toCalendar.setTimeZone(toTimeZone);
        toCalendar.setTimeInMillis(fromCalendar.getTimeInMillis());

        date.set(toCalendar.get(Calendar.YEAR) ,toCalendar.get(Calendar.MONTH) + 1, toCalendar.get(Calendar.DATE));
        time.set(toCalendar.get(Calendar.HOUR_OF_DAY), toCalendar.get(Calendar.MINUTE), toCalendar.get(Calendar.SECOND), toCalendar.get(Calendar.MILLISECOND));
    }

    /**
     * Size is the Date part's plus the Time part's, matching the two writes in serialize.
     */
    public long getSerializedLength() {
        return date.getSerializedLength() + time.getSerializedLength();
    }
    public static long getMaxSerializedLength(boolean shouldSerializeMilliseconds) {
        return Date.getMaxSerializedLength() + Time.getMaxSerializedLength(shouldSerializeMilliseconds);
    }
    /**
     * Stores references without checking them, like the Date and Time constructor.
     */
    public void set(Date date, Time time) {
        this.date = date;
        this.time = time;
        this.isInitialized = true;
    }
    /**
     * Uses the default time zone and writes into the existing Date and Time objects, so objects
     * shared through set(Date, Time) change as well.
     */
    public void set(java.util.Date d) throws MiddlewareException {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        date.set(c.get(Calendar.YEAR) ,c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        time.set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        this.isInitialized = true;
    }

    /**
     * <p>Sets this DateTime to the instant in time represented by the passed-in julianDateTime and milliseconds.</p>
     * 
     * @param julianDateTime The julian date time value.
     * @param millisecond The millisecond value.
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public void set(long julianDateTime, long millisecond) throws MiddlewareException {
        // The first argument is seconds on the Julian scale: with N seconds per day, N + 5 becomes
        // day 1 and second 5, and the millisecond goes unchanged to Time.set.
        Date date = new Date();
        date.set(getJulianDate(julianDateTime));
        Time time = new Time();
        time.set(getJulianTime(julianDateTime), millisecond);
        set(date, time);
    }

    public static long getMaxSerializedBodyLength(boolean shouldSerializeMilliseconds) {
        return Date.getMaxSerializedBodyLength() + Time.getMaxSerializedBodyLength(shouldSerializeMilliseconds);
    }

    //from string definitions
    @Override
    public String getFromStringFormat() {
        // Date format, one space, time format: the same layout toString produces and fromString
        // splits.
        return this.date.getFromStringFormat() + " " + this.time.getFromStringFormat();
    }
    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        byte[] data = messageValidator.getMessage();
        int i;
        for (i=0; i<messageValidator.getLength(); ++i) {
            if (data[i] == ' ') {
                break;
            }
        }
        if (messageValidator.getLength() == i) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }

        final String separator = " ";
        int dateLength = i;
        int timeLength = messageValidator.getLength() - (dateLength + separator.length());

        // The three validateBytes calls move the outer validator over the date, the one separator
        // byte and the time, so the isEndOfMessage check afterwards finds any bytes left over.
        messageValidator.validateBytes(dateLength);
        Date date = new Date();
        // The parts are parsed by a separate validator over the same buffer, first from position 0
        // and then from just past the separator.
        MessageValidator localMessageValidator = new MessageValidator(data, dateLength, messageValidator.getMessageVersion(), 0);
        date.fromString(localMessageValidator);
        messageValidator.validateBytes(separator.length(), (byte)' ', (byte)' ');
        messageValidator.validateBytes(timeLength);
        Time time = new Time();
        localMessageValidator.initialize(data, timeLength, messageValidator.getMessageVersion(), dateLength + separator.length());
        time.fromString(localMessageValidator);
        // Both parts are parsed before anything is stored, so a failure leaves the current value
        // unchanged.
        if (!messageValidator.isEndOfMessage()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }

        set(date, time);
    }
    //end of from string definitions

    public void add(Time rhs) throws MiddlewareException {
        // Treats the whole Time as a duration, its total milliseconds.
        if (!rhs.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        add(new Time.Milliseconds(rhs.getTotalMilliseconds()));
    }
    public void add(Date.Days days) throws MiddlewareException {
        this.date.add(new Date.Days(days.getValue()));
    }
    public void add(Time.Hours hours) throws MiddlewareException {
        // The Hours, Minutes and Seconds values are converted to milliseconds in a long and go
        // through the day path, then the millisecond path for the rest of a day.
        add(hours.getValue()*3600000L);
    }
    public void add(Time.Minutes minutes) throws MiddlewareException {
        add(minutes.getValue()*60000L);
    }
    public void add(Time.Seconds seconds) throws MiddlewareException {
        add(seconds.getValue()*1000L);
    }
    public void subtract(Time rhs) throws MiddlewareException {
        if (!rhs.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        subtract(new Time.Milliseconds(rhs.getTotalMilliseconds()));
    }
    public void subtract(Date.Days days) throws MiddlewareException {
        this.date.subtract(new Date.Days(days.getValue()));
    }
    public void subtract(Time.Hours hours) throws MiddlewareException {
        subtract(hours.getValue()*3600000L);
    }
    public void subtract(Time.Minutes minutes) throws MiddlewareException {
        subtract(minutes.getValue()*60000L);
    }
    public void subtract(Time.Seconds seconds) throws MiddlewareException {
        subtract(seconds.getValue()*1000L);
    }
    /**
     * Splits the amount into whole days for the Date path and the remainder for the millisecond
     * path; Java's / and % truncate toward zero, so a negative amount gives a negative day count
     * and a negative remainder, and the remainder's size stays below one day.
     */
    private void add(long milliseconds) throws MiddlewareException {
        add(new Date.Days(milliseconds/Time.Milliseconds.NUMBER_PER_DAY));
        add(new Time.Milliseconds((int)(milliseconds%Time.Milliseconds.NUMBER_PER_DAY)));
    }
    private void subtract(long milliseconds) throws MiddlewareException {
        subtract(new Date.Days(milliseconds/Time.Milliseconds.NUMBER_PER_DAY));
        subtract(new Time.Milliseconds((int)(milliseconds%Time.Milliseconds.NUMBER_PER_DAY)));
    }
    /**
     * Works on the total from getTotalMilliseconds: a positive amount larger than the total, which
     * would go below zero, or a negative amount that would pass Long.MAX_VALUE, throws
     * INVALID_PARAMETER. The result is then split back into seconds and leftover milliseconds for
     * set(long, long).
     */
    public void subtract(Time.Milliseconds milliseconds) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        if (0 != milliseconds.getValue()) {
            long totalMilliseconds = getTotalMilliseconds();
            if ((milliseconds.getValue() > 0 && milliseconds.getValue() > totalMilliseconds)||
                (milliseconds.getValue() < 0 && -milliseconds.getValue() > Long.MAX_VALUE - totalMilliseconds)) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
            totalMilliseconds -= milliseconds.getValue();
            set(totalMilliseconds/Time.Milliseconds.NUMBER_PER_SECOND, totalMilliseconds%Time.Milliseconds.NUMBER_PER_SECOND);
        }
    }
    /**
     * Mirror of subtract: rejects a sum past Long.MAX_VALUE or below zero and then rebuilds both
     * parts from the new total.
     */
    public void add(Time.Milliseconds milliseconds) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        if (0 != milliseconds.getValue()) {
            long totalMilliseconds = getTotalMilliseconds();
            if ((milliseconds.getValue() > 0 && milliseconds.getValue() > Long.MAX_VALUE - totalMilliseconds) ||
                (milliseconds.getValue() < 0 && -milliseconds.getValue() > totalMilliseconds)) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
            totalMilliseconds += milliseconds.getValue();
            set(totalMilliseconds/Time.Milliseconds.NUMBER_PER_SECOND, totalMilliseconds%Time.Milliseconds.NUMBER_PER_SECOND);
        }
    }

    /**
     * Julian seconds times NUMBER_PER_SECOND plus the stored millisecond; add and subtract divide
     * by the same constant to go back.
     */
    public long getTotalMilliseconds() throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        return convertGregorianToJulianDateTime(date.getYear(), date.getMonth(), date.getDay(), time.getHour(),time.getMinute(),time.getSecond()) * Time.Milliseconds.NUMBER_PER_SECOND + time.getMillisecond();
    }

    /**
     * Same Julian seconds without the millisecond, the scale that set(long, long) takes as its
     * first argument.
     */
    public long get() throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        return convertGregorianToJulianDateTime(date.getYear(), date.getMonth(), date.getDay(), time.getHour(),time.getMinute(),time.getSecond());
    }

    /**
     * The date part is counted at its fixed maximum size and only the time part's length is read
     * from the bytes that follow it.
     */
    public static int getSerializedBodyLength(byte[] serializedBody, int offset) {
        return Date.getMaxSerializedBodyLength() + Time.getSerializedBodyLength(serializedBody, offset + Date.getMaxSerializedBodyLength());
    }

    /**
     * Created up front so that assign and set(java.util.Date) can write into them; set(Date, Time)
     * and deserialize replace them.
     */
    private Date date = new Date();
    private Time time = new Time();

}
