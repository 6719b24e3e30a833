package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time field type represents time of day with optional
 * millisecond resolution. For example, 9:01:23.394 represents 9:01:23.394 AM.
 * The Julian time must be in a range between 00:00:00.000 and 23:59:59.999.
 */
public class Time extends BaseFieldType implements Comparable<Time> {
	/** Number of hours per day. */
	public static class Hours {
		public static final int NUMBER_PER_DAY = 24;
		private int value;
		public Hours(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	};
	/** 
	 *  Number of minutes in one hour and
	 *  Number of minutes in one day.
	 *  To compute total milliseconds represented by a time use Time.getTotalMilliseconds().
	 */
	public static class Minutes {
		public static final int NUMBER_PER_HOUR = 60;
		public static final int NUMBER_PER_DAY = NUMBER_PER_HOUR * Hours.NUMBER_PER_DAY;
		private int value;
		public Minutes(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	};
	/** 
	 * Number of seconds in one minute,
	 * Number of seconds in one hour and 
	 * Number of seconds in one day.
	 * To compute total milliseconds represented by a time use Time.getTotalMilliseconds().
	 */
	public static class Seconds {
		public static final int NUMBER_PER_MINUTE = 60;
		public static final int NUMBER_PER_HOUR = NUMBER_PER_MINUTE * Minutes.NUMBER_PER_HOUR;
		public static final int NUMBER_PER_DAY = NUMBER_PER_HOUR * Hours.NUMBER_PER_DAY;
		private int value;
		public Seconds(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	};
	/** 
	 * Number of milliseconds in one second,
	 * Number of milliseconds in one minute,
	 * Number of milliseconds in one hour and 
	 * Number of milliseconds in one day.
	 * To compute total milliseconds represented by a time use Time.getTotalMilliseconds().
	 */
	public static class Milliseconds {
		public static final int NUMBER_PER_SECOND = 1000;
		public static final int NUMBER_PER_MINUTE = NUMBER_PER_SECOND * Seconds.NUMBER_PER_MINUTE;
		public static final int NUMBER_PER_HOUR = NUMBER_PER_SECOND * Seconds.NUMBER_PER_HOUR;
		public static final int NUMBER_PER_DAY = NUMBER_PER_SECOND * Seconds.NUMBER_PER_DAY;
		private int value;
		public Milliseconds(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	};
	
	/** Default constructor. */
	public Time() {
	}
	/** @see IFieldType#getType(). */
	public short getType() {
		return Time.FIELD_TYPE;
	}
	
	/** Assignment constructor. @param fieldType The Time field type from which to assign as applicable.  */
	public Time(IFieldType fieldType) throws MiddlewareException
	{
		this();
		assign(fieldType);
	}
	
	/** Normalized Julian time constructor. @param julianTime The time in seconds from Midnight. @param millisecond The milliseconds. */
	public Time(long julianTime, long millisecond ) throws MiddlewareException
	{
		this();
		set( julianTime, millisecond );
	}

	/** 
	 * Java Calendar constructor.
	 *
	 * @param c Java Calendar time object.
	 */
	public Time(Calendar c)
	{
		this();
		try {
			set(c);
		} catch (MiddlewareException e) {
			e.printStackTrace();
		}
	}
	public Time(int hour, int minute, int second) throws MiddlewareException {
		this();
		set(hour, minute, second, 0);
	}
	public Time(int hour, int minute, int second, int millisecond) throws MiddlewareException {
		this();
		set(hour, minute, second, millisecond);
	}
	
	/** @see IFieldType#hashCode(). */
	public int hashCode() {
		// Uses the fields even when uninitialized, which equals still keeps consistent because
		// uninitialized instances are never equal.
		int result = 17;
		result = 37 * result + hour;
		result = 37 * result + minute;
		result = 37 * result + second;
		result = 37 * result + millisecond;
		return result;		
	}

	/** @see IFieldType#equals(java.lang.Object). */
	public boolean equals(Object o) {
		if (!(o instanceof Time))
		{
			return false;
		}
		
		Time item = (Time)o;
		// Two uninitialized times are never equal here, although compareTo returns 0 for them.
		if (isInitialized && item.isInitialized) {
			return ((( item.hour == hour ) && ( item.minute == minute ) )
					&& (item.second == second) ) && (item.millisecond == millisecond);
		} else {
			return false;
		}
	}

	/** Normalized Julian time range initializer. @param julianTime The time in seconds from Midnight. @param millisecond The milliseconds. */
	public void set(long julianTime, long millisecond) throws MiddlewareException {
		long hour[] = new long[1];
		long minute[] = new long[1];
		long second[] = new long[1];
		
		convertJulianToGregorianTime( julianTime, hour, minute, second );
		// The millisecond has only an upper bound check here, unlike the hour, minute and second
		// fields.
		if ((((hour[0] < 0) || (hour[0] >= Hours.NUMBER_PER_DAY)) || ((minute[0] < 0) || (minute[0] >= Minutes.NUMBER_PER_HOUR)) ||
				((second[0] < 0) || (second[0] >= Seconds.NUMBER_PER_MINUTE)) || (millisecond >= Milliseconds.NUMBER_PER_SECOND))) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		} else {
			this.hour = (short)hour[0];
			this.minute = (short)minute[0];
			this.second = (short)second[0];
			this.millisecond = (short)millisecond;
			isInitialized = true;
		}
	}

	/** Validates a serialized time; the high bit of the first byte indicates whether milliseconds are included. */
	public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int []outSerializedBodyOffset, int []outSerializedBodyLength) throws MiddlewareException {
		int originalOffset = messageValidator.getOffset();
		if (null != outSerializedBodyOffset) {
			outSerializedBodyOffset[0] = originalOffset;
		}
		// Validates with no border, so either the 3 or the 4 byte form is accepted; the body
		// length is then measured from how far the offset moved.
		validateSerializedLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
		// Calculate the serialized body length
		if (null != outSerializedBodyLength) {
			outSerializedBodyLength[0] = messageValidator.getOffset() - originalOffset;
		}
	}

	public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		deserialize(messageValidator, maxSerializedBodyLength);
	}
	
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
		deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}
	
	/** Validates a serialized time; the high bit of the first byte indicates whether milliseconds are included. */
	static void validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {

		if (messageValidator.isEndOfMessage()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// The first body byte is only peeked at here, not consumed; the offset still points at it
		// so validateBytes below covers the whole 3 or 4 byte body.
		byte serializedBodyByte = messageValidator.getMessage()[messageValidator.getOffset()];

		if (0 != (serializedBodyByte & 0x80)) {
			// With the high bit set only an exact border of 4 or no border is accepted.
			if ((4 != maxSerializedBodyLength) && (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength)) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			} else {
				messageValidator.validateBytes(4);
			}
		} else {
			// A 3 byte body also fits inside a 4 byte border, so 3, 4 and no border are all
			// accepted here.
			if ((4 != maxSerializedBodyLength) && (3 != maxSerializedBodyLength) && (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength)) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			} else {
				messageValidator.validateBytes(3);
			}
		}
	}
	
	/** Deserializes a time; the high bit of the first byte indicates whether milliseconds are included. */
	public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		
		if (messageValidator.isEndOfMessage()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		byte serializedBodyByte = messageValidator.getMessage()[messageValidator.getOffset()];

		// High bit set means the packed 4 byte big-endian form: hour in bits 0-4, minute in 5-10,
		// second in 11-16, millisecond in 17-26, flag in bit 31.
		if (0 != (serializedBodyByte & 0x80)) {
			if ((4 != maxSerializedBodyLength) && (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength))
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			{
				long serializedValue = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_BIG);
				int hour = (int)(serializedValue >> HOUR_OFFSET) & MAX_HOUR;
				int minute = (int)(serializedValue >> MINUTE_OFFSET) & MAX_MINUTE;
				int second = (int)(serializedValue >> SECOND_OFFSET) & MAX_SECOND;
				// The 10 bit field can hold up to 1023, so values of 1000 and above are rejected
				// by set rather than here.
				int millisecond = (int)(serializedValue >> MILLISECOND_OFFSET) & MAX_MILLISECOND;
				set(hour, minute, second, millisecond);
			}
		} else {
			if ((4 != maxSerializedBodyLength) && (3 != maxSerializedBodyLength) && (MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength)) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			} else {
				// Without the flag the body is three plain bytes: hour, minute, second; the
				// millisecond becomes 0.
				int hour = messageValidator.validateUnsignedBinaryIntegralByte();
				int minute = messageValidator.validateUnsignedBinaryIntegralByte();
				int second = messageValidator.validateUnsignedBinaryIntegralByte();

				set(hour, minute, second, 0);
			}
		}
	}

	/** @see IFieldType#serialize(MessageBuilder). */
	public void serialize(MessageBuilder messageBuilder, long borderLength) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		// The packed form is only written when the millisecond is nonzero and the border allows 4
		// bytes; a zero millisecond always uses the 3 byte form, which toString also treats as
		// having no milliseconds.
		if ((0 != millisecond) && (4 == borderLength || MAX_SERIALIZED_BODY_LENGTH_UNDEFINED == borderLength)) {
			int hour = this.hour << HOUR_OFFSET;
			int minute = this.minute << MINUTE_OFFSET;
			int second = this.second << SECOND_OFFSET;
			int millisecond = this.millisecond << MILLISECOND_OFFSET;
			// Example: 09:01:23.394 packs to 9 | 1<<5 | 23<<11 | 394<<17 = 0x0314B829, then bit 31
			// marks the packed form.
			int serializedValue = (hour | minute) | (second | millisecond);
			serializedValue |= 0x80000000;
			messageBuilder.appendUInt(serializedValue, MessageHandler.Endian.ENDIAN_BIG);
		} else if(3 == borderLength || (0 == millisecond && (4 == borderLength || MAX_SERIALIZED_BODY_LENGTH_UNDEFINED == borderLength))){
			messageBuilder.appendUByte(hour);
			messageBuilder.appendUByte( minute );
			messageBuilder.appendUByte(second);
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
	}
	/** Initializer. @param hour The hour. @param minute The minute. @param second The second. @param millisecond The milliseconds. */
	public void set(int hour, int minute, int second, int millisecond) throws MiddlewareException {
		
		// Only upper bounds are checked; a negative argument passes and is stored.
		if (( hour < Hours.NUMBER_PER_DAY ) && (minute < Minutes.NUMBER_PER_HOUR) && (second < Seconds.NUMBER_PER_MINUTE) && (millisecond < Milliseconds.NUMBER_PER_SECOND)) {
			this.hour = (short)hour;
			this.minute = (short)minute;
			this.second = (short)second;
			this.millisecond = (short)millisecond;
			isInitialized = true;
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
	}
	private void set(Calendar c) throws MiddlewareException {
		set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
	}
	/**
	 * Prints out the time in hh:mm:ss[.mmm] format (omits milliseconds when it is 0). @return
	 * String. 
	 */
	public String toString() {
		if (!isInitialized()) {
			return "[NotInitialized]";
		}

		// The builder is reused across calls, so toString on one instance is not safe from several
		// threads at once.
		if (sbHelper == null) {
			sbHelper = new StringBuilder();
		}
		sbHelper.setLength(0);
		if (hour < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(hour);
		sbHelper.append(":");
		if (minute < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(minute);
		sbHelper.append(":");
		if (second < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(second);
		if (millisecond != 0) {
			sbHelper.append(".");
			if (millisecond < 10) {
				sbHelper.append("00");
			} else if (millisecond < 100) {
				sbHelper.append("0");
			}
			sbHelper.append(millisecond);
		}
		return sbHelper.toString();
	}

	/**
	 * Prints out the time in hh:mm:ss[.mmm] format. The milliseconds can be forced
	 * with specifying parameter shouldDisplayMilliseconds. @param
	 * shouldDisplayMilliseconds If true milliseconds will be included. @return
	 * String. 
	 */
	public String toString(boolean shouldDisplayMilliseconds) {
		if (!this.isInitialized()) {
			return "[NotInitialized]";
		}

		if (sbHelper == null) {
			sbHelper = new StringBuilder();
		}
		sbHelper.setLength(0);
		if (this.hour < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(this.hour);
		sbHelper.append(":");
		if (this.minute < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(this.minute);
		sbHelper.append(":");
		if (this.second < 10) {
			sbHelper.append("0");
		}
		sbHelper.append(this.second);
		if (shouldDisplayMilliseconds) {
			sbHelper.append(".");
			if (this.millisecond < 10) {
				sbHelper.append("00");
			} else if (this.millisecond < 100) {
				sbHelper.append("0");
			}
			sbHelper.append(this.millisecond);
		}
		return sbHelper.toString();
	}

	/**
	 * Compares one Time field type to another. <li>A negative integer, zero, or a
	 * positive integer is returned if the time represented by this instance is
	 * less than, equal to, or greater than the time represented by the rhs
	 * <li>A time that is marked invalid is less than any time that is marked
	 * valid. <li>Two instances with invalid times are considered equivalent.
	 * @param rhs The rhs Time argument. @return Integer.
	 */
	public int compareTo(Time rhs) {
		int result = 0;
		if (!isInitialized()) {
			if (!rhs.isInitialized()) {
				result = 0;// Both invalid - rhs == this
			} else {
				result = -1;// rhs valid - rhs > this
			}
		} else {
			if (!rhs.isInitialized()) {
				result = 1; // this is valid, rhs is not valid - this > rhs
			} else {
				if (hour > rhs.hour) {
					result = 1;
				} else if (hour < rhs.hour) {
					result = -1;
				} else if (minute > rhs.minute) {
					result = 1;
				} else if (minute < rhs.minute) {
					result = -1;
				} else if (second > rhs.second) {
					result = 1;
				} else if (second < rhs.second) {
					result = -1;
				} else {
					if (millisecond == rhs.millisecond) {
						result = 0;
					} else if (millisecond > rhs.millisecond) {
						result = 1;
					} else {
						result = -1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns a normalized Time value. This value represents the total seconds
	 * since the day began. @return Long.
	 */
	public long get() throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		return convertGregorianToJulianTime(hour, minute, second);
	}

	/** @param hour The hour in 24 hour format from 0-23. @param minute The minute from 0-59. @param second The second from 0-59. @return The Julian time. */
	public static long convertGregorianToJulianTime( short hour, short minute, short second  ) {
		// Example: 9:01:23 gives (9 * 60 + 1) * 60 + 23 = 32483 seconds since midnight;
		// milliseconds are not included.
		return (((( hour) * Minutes.NUMBER_PER_HOUR) + minute) * Seconds.NUMBER_PER_MINUTE ) + second;
	}
	/** @param julianTime The Julian time. @param hour Receives the hour. @param minute Receives the minute. @param second Receives the second. */
	public void convertJulianToGregorianTime( long julianTime, long hour[], long minute[], long second[] )
	{
		// Example: 32483 seconds gives hour 9, minute (32483 % 3600) / 60 = 1, second 32483 % 60 =
		// 23. Divisors are Seconds.NUMBER_PER_HOUR (3600) and Minutes.NUMBER_PER_HOUR (60), the
		// latter standing in for seconds per minute.
		hour[0] = julianTime / Seconds.NUMBER_PER_HOUR;
		minute[0] = (julianTime % Seconds.NUMBER_PER_HOUR) / Seconds.NUMBER_PER_MINUTE;
		second[0] = julianTime % Seconds.NUMBER_PER_MINUTE;
	}
	/**
	 * Assigns all values from the source field type to this field type. Changes
	 * all values for this field type to the values from the source. Upon successful
	 * completion the IFieldType.IsInitialized() method returns the initialization state
	 * of the source field type for which this method was called. @param fieldType
	 * Field Type of the assign field type.
	 */
	public void assign(IFieldType fieldType) throws MiddlewareException {
		if (fieldType == this) {
			return;
		}
		if (getType() != fieldType.getType()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		}
		// The cast is guarded by the type code check above.
		Time assignFrom = (Time) fieldType;
		if (assignFrom.isInitialized) {
			set(assignFrom.hour, assignFrom.minute, assignFrom.second,
					assignFrom.millisecond);
		} else {
			reset();
		}
	}
	/** @return hour */
	public short getHour() {
		return hour;
	}

	/** @return millisecond */
	public short getMillisecond() {
		return millisecond;
	}

	/** @return minute */
	public short getMinute() {
		return minute;
	}

	/** @return second */
	public short getSecond() {
		return second;
	}
	/** @return serializedLength */
	public long getSerializedLength() {
		return getSerializedBodyLength();
	}
	private long getSerializedBodyLength() {
		return isInitialized() ? getMaxSerializedBodyLength(0 != millisecond) : 0;
	}
	/** @return serializedBodyLength */
	public static int getSerializedBodyLength(byte [] message, int offset) {
		return getMaxSerializedBodyLength(0 != (message[offset] & 0x80));
	}
	/** @return MaxSerializedBodyLength */
	public static int getMaxSerializedBodyLength(boolean isMillisecondsNonzero) {
		if (isMillisecondsNonzero) {
			return MAX_SERIALIZED_BODY_LENGTH_WITH_MILLISECONDS;
		}
		return MAX_SERIALIZED_BODY_LENGTH;
	}
	/** @return MaxSerializedLength */
	public static int getMaxSerializedLength(boolean isMillisecondsNonzero) {
		return getMaxSerializedBodyLength(isMillisecondsNonzero);
	}

	/**
	 * Returns a Java Calendar representation of the field type. Input parameter 
	 * timeZone is an input parameter reference to the Java TimeZone class. @param
	 * timeZone Java TimeZone reference. @return Java Calendar time object
	 */
	public Calendar getCalendar(TimeZone timeZone) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		// Only the time of day fields are set; the date stays at the current date in the given
		// time zone.
		Calendar c = Calendar.getInstance(timeZone);
		c.set(Calendar.HOUR_OF_DAY, getHour());
		c.set(Calendar.MINUTE, getMinute());
		c.set(Calendar.SECOND, getSecond());
		c.set(Calendar.MILLISECOND, getMillisecond());
		return c;
	}

	/**
	 * Returns a Java Calendar representation of the field type. This field type
	 * uses the current default timezone. @return Java Calendar
	 */
	public Calendar getCalendar() throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, this.getHour());
		c.set(Calendar.MINUTE, this.getMinute());
		c.set(Calendar.SECOND, this.getSecond());
		c.set(Calendar.MILLISECOND, this.getMillisecond());
		return c;
	}
	/** @see IFieldType#getFromStringFormat(). */
	public String getFromStringFormat() {
		return "hh:mm:ss[.mmm]";
	}
	/** @see IFieldType#fromString(String). */
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
		short hour = (short) messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 23L, null);
		// Skips the separator byte without checking which character it is.
		messageValidator.validateBytes(1);
		short minute =  (short) messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 59L, null);
		messageValidator.validateBytes(1);
		short second =  (short) messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 59L, null);
		short millisecond = 0;
		// The millisecond part is optional; after it, any remaining input is rejected as a bad
		// length.
		if (!messageValidator.isEndOfMessage()) {
			messageValidator.validateBytes(1);
			millisecond =  (short) messageValidator.validateUnsignedAsciiIntegralShort(3, 0L, 999L, null);
		}
		if (!messageValidator.isEndOfMessage()) {
			throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_LENGTH); 
		}
		set(hour, minute, second, millisecond);
	}
	/** @return Total milliseconds. */
	public int getTotalMilliseconds() throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		// At most 86399 * 1000 + 999 = 86399999, which fits in an int.
		return (((int) convertGregorianToJulianTime(hour, minute, second)) * Milliseconds.NUMBER_PER_SECOND) + millisecond;
	}
	/** Same as serialize; a time carries no separate length prefix. */
	public void serializeLengthAndBody(MessageBuilder messageBuilder, long borderLength) throws MiddlewareException {
		serialize(messageBuilder, borderLength);
	}
	/** @see IFieldType#serializeLengthAndBody(MessageBuilder). */
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
		serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}

	private short hour;
	private short minute;
	private short second;
	private short millisecond;
	static final int HOUR_OFFSET = 0;
	static final int HOUR_LENGTH = 5;
	static final int MINUTE_OFFSET = (HOUR_OFFSET + HOUR_LENGTH);
	static final int MINUTE_LENGTH = 6;
	static final int SECOND_OFFSET = (MINUTE_OFFSET + MINUTE_LENGTH);
	static final int SECOND_LENGTH = 6;
	static final int MILLISECOND_OFFSET = (SECOND_OFFSET + SECOND_LENGTH);
	static final int MILLISECOND_LENGTH = 10;
	/**
	 * The four fields span bits 0 to 26, leaving bit 31 free for the packed form flag.
	 */
	static final int MAX_OFFSET = (MILLISECOND_OFFSET + MILLISECOND_LENGTH);
	static final int MAX_HOUR = ((1 << HOUR_LENGTH) - 1);
	static final int MAX_MINUTE = ((1 << MINUTE_LENGTH) - 1);
	static final int MAX_SECOND = ((1 << SECOND_LENGTH) - 1);
	static final int MAX_MILLISECOND = ((1 << MILLISECOND_LENGTH) - 1);

	static final int MAX_SERIALIZED_BODY_LENGTH = 3;
	static final int MAX_SERIALIZED_BODY_LENGTH_WITH_MILLISECONDS = 4;
	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TIME;
}
