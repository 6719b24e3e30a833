/*
 * Wraps a Rational together with a tick and two trend indicators, and moves all four through the
 * same field-type contract. On the wire, the rational's own serialized form is followed by one
 * trend byte that packs the tick, trend-on-day and trend-on-previous into two bits each. Every
 * reader and writer reserves that byte by giving the Rational maximumValueSize - 1. There is no
 * separate length prefix, so the length-and-body methods delegate straight to serialize and
 * deserialize. The text form is the rational, optionally followed by '<', three tag characters and
 * '>', the same tags toString prints. No setter or reader ever stores TICK_UNCHANGED.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
* \class TRational
* %TRational field class.
* Holds a rational value together with tick and trend information.
*/
public class TRational extends BaseFieldType implements Comparable<TRational>
{
    /**
    * Uniquely identifies the field type.
    *
    * Used during binary serialization to quickly check for & handle type mismatches.
    */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TRATIONAL;

    @Override
    public short getType() { return FIELD_TYPE; }

    /**
    * Default constructor.  Constructs an uninitialized object.
    */
    public TRational()
    {
        // Leaves value, tick and both trends null. Methods that need a Rational allocate it on
        // first use.
        super();
    }

    /**
    * Constructs an object using information from another instance of this type.
    *
    * @param fieldType IFieldType to get value from.
    */
    public TRational(IFieldType fieldType) throws MiddlewareException
    {
        this();
        // assign copies the flag and all fields from the source. An uninitialized source therefore
        // leaves this object uninitialized, but with its own Rational allocated.
        assign(fieldType);
    }

    /**
    * Constructs an initialized object with the passed-in value.
    * Intended for use when you don't have any tick information available.
    *
    * @param rational Rational value. Sets the object to an Initialized state.
    */
    public TRational (Rational rational) throws MiddlewareException
    {
        // set(Rational) copies the value into this object's own Rational and sets the tick and
        // both trends to their UNDEFINED defaults.
        this();
        set(rational);
    }

    /**
    * Constructs an initialized object with the passed-in value.
    *
    * Contains in-band trend information.
    * Intended when you do have tick information available.
    *
    * @param rational Rational value used to initialize the object.
    * @param tick This parameter is tick information used to completely initialize the object. (See the #set method for details.)
    * @param trendOnDay This parameter is trend-on-day information used to completely initialize the object. (See the #set method for details.)
    * @param trendOnPrevious This parameter is trend-on-previous information used to completely initialize the object. (See the #set method for details.)
    * @remarks Sets the object to an initialized state.
    */
    public TRational (Rational rational, Tick tick, Trend trendOnDay, Trend trendOnPrevious) throws MiddlewareException
    {
        // The four-argument set validates the tick and trends first, and it keeps the caller's
        // Rational reference rather than a copy.
        this();
        set(rational, tick, trendOnDay, trendOnPrevious);
    }

    /**
    * Validates the field type within a MessageValidator instance.
    *
    * Determines if the data in a MessageValidator instance can be deserialized.
    *
    * @param messageValidator The MessageValidator object to be validated.
    * @param serializedBodyOffset A single member array to receive the offset of the serialized body. This parameter may be NULL.
    * @param serializedBodyLength A single member array to receive the length of the validated serialized entry. This parameter may be NULL.
    * @throws MiddlewareException \n
    * StatusCode.STATUS_CODE_INVALID_PARAMETER \n
    */
    public static void validateSerializedLengthAndBody (MessageValidator messageValidator, int [] serializedBodyOffset, int [] serializedBodyLength) throws MiddlewareException
    {
        // The offset is taken before anything is read. With no length prefix, the body starts at
        // the current position.
        int offset = messageValidator.getOffset();

        // Optional return argument
        if (null != serializedBodyOffset)
        {
            // Offset to the start of the "body"
            serializedBodyOffset[0] = offset;
        }

        // No maximum length for the TRational prefix, and therefore none for the field.
        validateSerializedLengthAndBody (messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);

        // Optional return argument
        if (null != serializedBodyLength)
        {
            // The reported length is the total bytes consumed: the rational's encoding plus the
            // one trend byte.
            serializedBodyLength[0] = messageValidator.getOffset() - offset;
        }
    }

    /**
     * Checks one serialized TRational against a total size limit without storing anything.
     */
    static void validateSerializedLengthAndBody (MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Check space for tick information
        if (maxSerializedBodyLength < 1)
        {
            // A limit below 1 leaves no room for the trend byte.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Validates the rational
        Rational.validateSerializedLengthAndBody (messageValidator, maxSerializedBodyLength - 1);

        // The rational's encoding ends by itself, so the trend byte is read immediately after it.
        byte serializedTrend = messageValidator.validateByteCopy();
        // Only the tick is checked. Each trend is masked to two bits, and every value from 0 to 3
        // is a valid Trend id. For example, a byte of 0x08 has tick bits 00 (TICK_UNCHANGED) and
        // is rejected.
        Tick extractedTick = SerializedTrendDefinitions.getTick (serializedTrend);

        if (!isValidTick(extractedTick))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
    * Deserializes a %TRational from a MessageValidator to this object.
    * @param messageValidator MessageValidator containing the serialized %TRational
    * @param maximumValueSize Maximum value size that can be represented.
    * @throws MiddlewareException \n
    * StatusCode.STATUS_CODE_INVALID_PARAMETER \n
    */
    public void deserialize (MessageValidator messageValidator, long maximumValueSize) throws MiddlewareException
    {
        // Check space for tick information
        if (maximumValueSize < 1)
        {
            // Checked before allocating or reading, so a limit of 0 changes nothing.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // The default constructor leaves value null, so a Rational is created on first
        // deserialization and reused afterwards.
        if (value == null)
        {
            value = new Rational();
        }

        // Deserializes the value
        value.deserialize(messageValidator, maximumValueSize - 1);

        // Deserialize tick.
        byte serializedTrend = messageValidator.validateByteCopy();
        // This check runs after value has been overwritten. A rejected tick therefore leaves the
        // new rational in place, while the tick, the trends and isInitialized keep their earlier
        // state.
        Tick extractedTick = SerializedTrendDefinitions.getTick (serializedTrend);
        if (!isValidTick(extractedTick))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Tick and trends are stored only after the tick passes validation. The initialized flag
        // is set last.
        this.tick = extractedTick;
        this.trendOnDay = SerializedTrendDefinitions.getTrendOnDay(serializedTrend);
        this.trendOnPrevious = SerializedTrendDefinitions.getTrendOnPrevious(serializedTrend);
        isInitialized = true;
    }

    /**
    * Deserializes a serialized %TRational.
    * From a MessageValidator to this object.
    * @param messageValidator MessageValidator containing the serialized %TRational
    * @param maximumValueSize Maximum value size that can be represented.
    * @throws MiddlewareException \n
    * StatusCode.STATUS_CODE_INVALID_PARAMETER \n
    */
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maximumValueSize) throws MiddlewareException
    {
        // There is no length prefix to read; the body is self-delimiting, so both forms are
        // identical.
        deserialize(messageValidator, maximumValueSize);
    }

    private static boolean isValidTick(Tick tick)
    {
        // Accepts only TICK_UP, TICK_DOWN and TICK_UNDEFINED. TICK_UNCHANGED and the
        // NUMBER_OF_TICKS sentinel are rejected.
        return ((tick != Tick.TICK_UNCHANGED) && (tick.getId() < Tick.NUMBER_OF_TICKS.getId()));
    }

    private static boolean isValidTrend(Trend trend)
    {
        // Accepts ids 0 to 3, including TREND_UNCHANGED. Only the NUMBER_OF_TRENDS sentinel is
        // rejected.
        return (trend.getId() < Trend.NUMBER_OF_TRENDS.getId());
    }

    /**
    * Deserialize length & body from a MessageValidator.
    * @param messageValidator MessageValidator containing the deserialized TRational value.
    * @throws MiddlewareException on validation error
    */
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException
    {
        // Passes the "no limit" value. After the trend byte is reserved, the Rational receives
        // 0xFFFFFFFE.
        deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }

    /**
    * Generates a string that can be used for trace logging.
    *
    * @return String representation of the value followed by the tick and trend tags.
    */
    @Override
    public String toString()
    {
        // The check comes first because value, tick and the trends may still be null.
        if (!isInitialized()) return "[NotInitialized]";

        // One builder per object is reused across calls. Its length is reset so earlier output
        // does not leak into the new string.
        if (sbHelper == null)
        {
            sbHelper = new StringBuilder();
        }
        else
        {
            sbHelper.setLength(0);
        }

        // For tick TICK_UP, trendOnDay TREND_DOWN and trendOnPrevious TREND_UNCHANGED, the text
        // ends in "<+-=>". UNDEFINED prints a space, as in "< =+>". These are the same characters
        // fromString accepts.
        sbHelper.append(value.toString());
        sbHelper.append("<");
        sbHelper.append(tick.getTag());
        sbHelper.append(trendOnDay.getTag());
        sbHelper.append(trendOnPrevious.getTag());
        sbHelper.append(">");

        return sbHelper.toString();
    }

    /**
    * Gets the underlying rational value.
    * Use #isInitialized method to determine if this field type is initialized.
    *
    * @return The underlying rational value.
    */
    public Rational getRational()
    {
        // Returns the internal Rational itself, so changes made through it change this TRational.
        return value;
    }

    /**
    * Get the tick value.
    *
    * @return The tick value.
    */
    public Tick getTick()
    {
        return tick;
    }

    /**
    * Get the trend on day value.
    *
    * @return The trend on day value.
    */
    public Trend getTrendOnDay()
    {
        return trendOnDay;
    }

    /**
    * Get the trend on previous value.
    *
    * @return The trend on previous value.
    */
    public Trend getTrendOnPrevious()
    {
        return trendOnPrevious;
    }

    /**
    * Assigns from another field type to this one.
    * @param fieldType The field type object to be assigned.
    * @throws MiddlewareException StatusCode.STATUS_CODE_MISMATCH @n Reports a field type mismatch.
    */
    public void assign(IFieldType fieldType) throws MiddlewareException
    {
        // Self-assignment returns early, before the type check and the cast.
        if (fieldType == this) return;

        // The type ids are compared before the cast, so a different field type raises
        // STATUS_CODE_MISMATCH.
        if (this.getType() != fieldType.getType())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }

        TRational assignFrom = (TRational)fieldType;

        // The flag is copied as is, and the fields below are copied even when the source is
        // uninitialized.
        this.isInitialized = assignFrom.isInitialized;
        // Allocates a target so the copy goes into this object's own Rational instance instead of
        // sharing the source's.
        if (value == null)
        {
            value = new Rational();
        }
        value.assign(assignFrom.value);
        this.trendOnDay = assignFrom.trendOnDay;
        this.trendOnPrevious = assignFrom.trendOnPrevious;
        this.tick = assignFrom.tick;
    }

    /**
    * Parses a rational optionally followed by "<tick trendOnDay trendOnPrevious>" tags.
    *
    * @param messageValidator MessageValidator containing the text to parse.
    * @throws MiddlewareException on validation error
    */
    public void fromString(MessageValidator messageValidator) throws MiddlewareException
    {
        // Scans getMessage() from index 0 up to getLength() for the first '<'. Everything before
        // it is treated as the rational.
        byte []data = messageValidator.getMessage();
        int i;

        // Get the rational
        for (i=0; i<messageValidator.getLength(); i++)
        {
            if (data[i] == '<')
                break;
        }
        // With no '<', rationalLength is the whole length and no tag block is parsed.
        int rationalLength = i;
        // Advances the outer validator past the rational text, so the next byte it reads is '<' or
        // the end of the message.
        messageValidator.validateBytes(rationalLength);
        Rational value = new Rational();
        // A separate validator limited to rationalLength bytes keeps the tag block out of
        // Rational.fromString.
        MessageValidator localMessageValidator = new MessageValidator(data, rationalLength);
        value.fromString(localMessageValidator);

        // Defaults for text without a tag block, the same defaults set(Rational) uses.
        Tick tick = Tick.TICK_UNDEFINED;
        Trend trendOnDay = Trend.TREND_UNDEFINED;
        Trend trendOnPrevious = Trend.TREND_UNDEFINED;

        // The tag block is optional and is parsed exactly when bytes remain after the rational.
        if (!messageValidator.isEndOfMessage())
        {
            // The block is exactly five bytes: '<', a tick character, a trend-on-day character, a
            // trend-on-previous character and '>'.
            messageValidator.validateBytes(1, '<', '<');
            byte ch = messageValidator.validateByteCopy();

            switch (ch)
            {
                // There is no '=' case for the tick, because TICK_UNCHANGED is never a stored
                // tick. '=' and any other character throw STATUS_CODE_OUT_OF_RANGE.
                case ' ': tick = Tick.TICK_UNDEFINED; break;
                case '+': tick = Tick.TICK_UP; break;
                case '-': tick = Tick.TICK_DOWN; break;
                default:
                    throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
            }

            ch = messageValidator.validateByteCopy();
            switch (ch)
            {
                // Unlike the tick, trends accept '=' for TREND_UNCHANGED.
                case ' ': trendOnDay = Trend.TREND_UNDEFINED; break;
                case '+': trendOnDay = Trend.TREND_UP; break;
                case '-': trendOnDay = Trend.TREND_DOWN; break;
                case '=': trendOnDay = Trend.TREND_UNCHANGED; break;
                default:
                    throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
            }

            ch = messageValidator.validateByteCopy();
            switch (ch)
            {
                case ' ': trendOnPrevious = Trend.TREND_UNDEFINED; break;
                case '+': trendOnPrevious = Trend.TREND_UP; break;
                case '-': trendOnPrevious = Trend.TREND_DOWN; break;
                case '=': trendOnPrevious = Trend.TREND_UNCHANGED; break;
                default:
                    throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
            }

            // Requires the closing '>' right after the third tag character.
            messageValidator.validateBytes(1, '>', '>');
        }

        // Anything after the closing '>' is an error. For example, "<+-=>x" throws
        // STATUS_CODE_INVALID_LENGTH.
        if (!messageValidator.isEndOfMessage())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }

        set(value, tick, trendOnDay, trendOnPrevious);
    }

    /**
     * Validates all three indicators before changing any field, so a rejected call leaves the
     * object as it was.
     */
    public void set(Rational value, Tick tick, Trend trendOnDay, Trend trendOnPrevious) throws MiddlewareException
    {
        if (isValidTick(tick) && isValidTrend(trendOnDay) && isValidTrend(trendOnPrevious))
        {
            // Stores the caller's Rational reference, unlike set(Rational). Later changes made
            // through that reference show up here.
            this.value = value;

            this.tick = tick;
            this.trendOnDay = trendOnDay;
            this.trendOnPrevious = trendOnPrevious;

            isInitialized = true;
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
    * Sets this %TRational's underlying %Rational value; the tick information is set to no-tick defaults.
    *
    * @param value The integer value.
    * @note Sets the object to an Initialized state.
    */
    public void set(int value) throws MiddlewareException
    {
        // Reuses this object's Rational when one exists and allocates one only on first use.
        if (this.value == null)
        {
            this.value = new Rational();
        }
        this.value.set(value);

        // UNDEFINED, not UNCHANGED, is the "no tick" default, because isValidTick rejects
        // TICK_UNCHANGED.
        this.tick = Tick.TICK_UNDEFINED;
        this.trendOnDay = Trend.TREND_UNDEFINED;
        this.trendOnPrevious = Trend.TREND_UNDEFINED;

        isInitialized = true;
    }

    /**
    * Sets this %TRational's underlying %Rational value; the tick information is set to no-tick defaults.
    *
    * @param value The Rational value.
    * @note Sets the object to an Initialized state.
    */
    public void set(Rational value) throws MiddlewareException
    {
        if (this.value == null)
        {
            this.value = new Rational();
        }
        // Copies into this object's own Rational through assign, so the caller's instance is not
        // shared.
        this.value.assign(value);

        this.tick = Tick.TICK_UNDEFINED;
        this.trendOnDay = Trend.TREND_UNDEFINED;
        this.trendOnPrevious = Trend.TREND_UNDEFINED;

        isInitialized = true;
    }

    /**
    * Reserved.
    *
    * @return Returns "" (empty string) to indicate that this type
    * cannot be used in the @n field of an ActivMessagingReferenceBuffer.
    */
    public String getFromStringFormat()
    {
        return "";
    }

    /**
    * Gets the maximum serialized length: the serialized rational plus one trend byte.
    * @return Maximum serialized length.
    */
    public long getSerializedLength()
    {
        // One is added for the trend byte that always follows the rational.
        return value.getSerializedLength() + 1;
    }

    /**
    * Serializes the field into a MessageBuilder.
    * @param messageBuilder MessageBuilder to output the serialized output to.
    * @param maximumValueSize Maximum value size that can be represented.
    * @throws MiddlewareException \n
    * StatusCode.STATUS_CODE_NOT_INITIALIZED @n Thrown when attempting use a field when it has not been initialized. Use isInitialized() to determine whether the field is initialized. \n
    * StatusCode.STATUS_CODE_INVALID_PARAMETER @n Thrown when there is no space for the trend byte. \n
    */
    public void serialize(MessageBuilder messageBuilder, long maximumValueSize) throws MiddlewareException
    {
        // Make sure "this" object is initialized.
        if (!isInitialized())
        {
            // An uninitialized object cannot be serialized.
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // Check space for tick information
        if (maximumValueSize < 1)
        {
            // At least one byte is needed for the trend byte.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // The rational is written first with a limit of maximumValueSize - 1, so rational plus
        // trend byte never exceeds the caller's limit. This is the same order deserialize reads.
        value.serialize(messageBuilder, maximumValueSize-1);
        // For example, TICK_UP, TREND_DOWN and TREND_UNCHANGED pack to (1<<4)|(2<<2)|0, which is
        // 24 (0x18).
        byte serializedTrend = SerializedTrendDefinitions.getSerializedTrend (tick, trendOnDay, trendOnPrevious);
        messageBuilder.appendByte(serializedTrend);
    }

    /**
    * Serializes this %TRational into a MessageBuilder.
    * @param messageBuilder MessageBuilder to serialize into.
    * @param maximumValueSize Maximum value size that can be represented.
    * @throws MiddlewareException See description in serialize(MessageBuilder,long).
    */
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maximumValueSize) throws MiddlewareException
    {
        // No length prefix is written. The body already ends by itself.
        serialize(messageBuilder, maximumValueSize);
    }

    /**
    * Serializes this field type to the MessageBuilder instance.
    * @param messageBuilder MessageBuilder to output the type data into.
    * @throws MiddlewareException See description in serialize(MessageBuilder,long).
    */
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // No maximum length for the TRational prefix, and therefore none for the field.
        serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }

    /**
    * Returns a hashcode based on the current data.
    *
    * @return Hashcode for the data
    */
    @Override public int hashCode()
    {
        // Combines the rational's hash with the three enum ids using the 17/37 scheme, so two
        // objects with the same rational but different tags usually hash differently.
        final int multiplier = 37;
        final int initial = 17;

        int result = initial;

        result = multiplier * result + this.value.hashCode();
        result = multiplier * result + this.trendOnDay.getId();
        result = multiplier * result + this.trendOnPrevious.getId();
        result = multiplier * result + this.tick.getId();

        return result;
    }

    /**
    * Determines whether this object is equal to another %TRational object.
    *
    * @param rhs The right-hand side (rhs) of the comparison.
    * @return Returns true if the object passed in is equal to this object; false otherwise.
    */
    @Override public boolean equals(Object rhs)
    {
        if (this == rhs) return true;
        if ((rhs == null) || (rhs.getClass() != this.getClass())) return false;
        // Equality goes through compareTo, so it holds when the rationals compare equal and, if
        // both objects are initialized, the tick and both trends also match.
        return (compareTo((TRational)rhs) == 0);
    }

    /**
    * Compares underlying Rational values and tick data
    *
    * @param rhs The right-hand side (rhs) of the comparison.
    * @return An integer < 0, = 0, or > 0 for less than, equal, and greater than.
    */
    @Override public int compareTo(TRational rhs)
    {
        // The rationals decide first. Tick and trends are consulted only on a tie and only when
        // both sides are initialized. A side still without its Rational compares as an
        // uninitialized one.
        int result = (null != value ? value : new Rational()).compareTo(null != rhs.value ? rhs.value : new Rational());

        // If the rationals are equal, compare tick and trend information
        if ((0 == result) && (this.isInitialized()) && (rhs.isInitialized()))
        {
            // Tie-breaks run in this order: tick, then trendOnDay, then trendOnPrevious. Enum
            // compareTo follows declaration order, which here matches id order, so TICK_UP sorts
            // before TICK_DOWN, which sorts before TICK_UNDEFINED.
            if (tick != rhs.tick)
            {
                result = tick.compareTo(rhs.tick);
            }
            else if (trendOnDay != rhs.trendOnDay)
            {
                result = trendOnDay.compareTo(rhs.trendOnDay);
            }
            else if (trendOnPrevious != rhs.trendOnPrevious)
            {
                result = trendOnPrevious.compareTo(rhs.trendOnPrevious);
            }
        }

        return result;
    }

    /**
    * @enum Tick
    * Recent tick direction information, including change from value of previous entry.
    * The term "last" refers to the value of the last entry.
    */
    public enum Tick
    {

        /** Last entry = one before last entry. */
        TICK_UNCHANGED(0, "=")
        /** Last entry &gt; one before last entry. */
        ,TICK_UP(1, "+")
        /** Last entry &lt; one before last entry. */
        ,TICK_DOWN(2, "-")
        /** All other conditions.  */
        ,TICK_UNDEFINED(3, " ")
        /** The number of values in the Tick enumeration.  */
        ,NUMBER_OF_TICKS(4, null);

        /**
         * Sized 4, so the NUMBER_OF_TICKS sentinel gets no slot. Enum static fields are
         * initialized after the constants, so NUMBER_OF_TICKS is already available here.
         */
        static private Tick[] cachedTicks = new Tick[NUMBER_OF_TICKS.getId()];
        static
        {
            for (Tick t : Tick.values())
            {
                // Skips the sentinel, whose id 4 would be out of bounds.
                if (t.getId() < cachedTicks.length)
                {
                    cachedTicks[t.getId()] = t;
                }
            }
        }

        /**
         * The id is the two-bit wire value. The tag is the character toString prints and
         * fromString reads.
         */
        private Tick(int id, String tag)
        {
            this.id = id;
            this.tag = tag;
        }

        /** Returns this Tick enumeration value based on an enumeration id. */
        static public Tick toTick(int id)
        {
            // Valid ids are 0 to 3. Any other id throws ArrayIndexOutOfBoundsException. getTick's
            // two-bit mask keeps its argument in range.
            return cachedTicks[id];
        }

        /** Returns the id of this instance of an enumeration. */
        public int getId()
        {
            return id;
        }

        /** Returns the tag of this instance of an enumeration. */
        public String getTag()
        {
            return tag;
        }

        private int id;
        private String tag;
    }

    /**
    * @enum Trend
    * Trend direction information, relative to a fixed value.
    * Different fixed values (e.g. value on day or value on previous) can be used.
    */
    public enum Trend
    {
        /** Current value = fixed value. */
        TREND_UNCHANGED(0, "=")

        /** Current value &gt; fixed value. */
        ,TREND_UP(1, "+")

        /** Current value &lt; fixed value. */
        ,TREND_DOWN(2, "-")

        /** All other conditions. */
        ,TREND_UNDEFINED(3, " ")

        /** The number of trend values in the Trend enumeration. */
        ,NUMBER_OF_TRENDS(4, null);

        /**
         * Sized 4, so the NUMBER_OF_TRENDS sentinel gets no slot. Its id is available because the
         * enum constants are initialized first.
         */
        static private Trend[] cachedTrends = new Trend[NUMBER_OF_TRENDS.getId()];
        static
        {
            for (Trend t : Trend.values())
            {
                if (t.getId() < cachedTrends.length)
                {
                    cachedTrends[t.getId()] = t;
                }
            }
        }

        private Trend(int id, String tag)
        {
            this.id = id;
            this.tag = tag;
        }

        /** Returns this Trend enumeration value based on an enumeration id. */
        static public Trend toTrend(int id)
        {
            // Valid ids are 0 to 3. Any other id throws ArrayIndexOutOfBoundsException. The
            // two-bit masks in the decoders keep their argument in range.
            return cachedTrends[id];
        }

        /** Returns the id of this instance of an enumeration. */
        public int getId()
        {
            return id;
        }

        /** Returns the tag of this instance of an enumeration. */
        public String getTag()
        {
            return tag;
        }

        private int id;
        private String tag;
    }

    /**
     * Packs and unpacks the trend byte, most significant bit first: bits 7-6 are reserved, bits
     * 5-4 hold the tick, bits 3-2 the trend on day, and bits 1-0 the trend on previous. Each shift
     * is Byte.SIZE - offset - length, which is 4, 2 and 0.
     */
    static class SerializedTrendDefinitions
    {
        // Bit offsets are counted from the most significant bit of the trend byte.

        // Reserved: 2 bits of padding
        static final int    RESERVED_OFFSET                         = 0;
        /**
         * The encoder never sets these two bits, and the decoders mask them out.
         */
        static final int    RESERVED_LENGTH                         = 2;

        // Serialization definition used to extract and set tick information
        static final int    TICK_OFFSET                             = 2;
        static final int    TICK_LENGTH                             = 2; //(4 possible values)

        // Serialization definition used to extract and set trend on day information
        static final int    TREND_ON_DAY_OFFSET                     = 4;
        static final int    TREND_ON_DAY_LENGTH                     = 2; // (4 possible values)

        // Serialization definition used to extract and set trend on yesterday information
        static final int    TREND_ON_PREVIOUS_OFFSET                = 6;
        static final int    TREND_ON_PREVIOUS_LENGTH                = 2; // (4 possible values)

        public static Tick getTick(byte serializedTrend)
        {
            // The byte is signed, so >> sign-extends, but the two-bit mask drops the extended
            // bits. For example, 0xD8 is -40, -40 >> 4 is -3, and -3 & 3 is 1, giving TICK_UP.
            return Tick.toTick((serializedTrend >> (Byte.SIZE - TICK_OFFSET - TICK_LENGTH)) &
                ((1 << TICK_LENGTH) - 1));
        }

        public static Trend getTrendOnDay(byte serializedTrend)
        {
            // Shift by 2, then mask with 3. For 0x18, (24 >> 2) & 3 is 2, giving TREND_DOWN.
            return Trend.toTrend((serializedTrend >> (Byte.SIZE - TREND_ON_DAY_OFFSET - TREND_ON_DAY_LENGTH)) &
                ((1 << TREND_ON_DAY_LENGTH) - 1));
        }

        public static Trend getTrendOnPrevious(byte serializedTrend)
        {
            // No shift is needed, because these are the lowest two bits. For 0x18, 24 & 3 is 0,
            // giving TREND_UNCHANGED.
            return Trend.toTrend((serializedTrend >> (Byte.SIZE - TREND_ON_PREVIOUS_OFFSET - TREND_ON_PREVIOUS_LENGTH)) &
                ((1 << TREND_ON_PREVIOUS_LENGTH) - 1));
        }

        /**
         * Each id must be 0 to 3 to stay within its two bits. The reserved bits 7-6 stay zero.
         */
        public static byte getSerializedTrend(Tick tick, Trend trendOnDay, Trend trendOnPrevious)
        {
            // NOTE: Reserved parameter not yet supported
            return (byte)((tick.getId() << (Byte.SIZE - TICK_OFFSET - TICK_LENGTH)) |
                (trendOnDay.getId() << (Byte.SIZE - TREND_ON_DAY_OFFSET - TREND_ON_DAY_LENGTH)) |
                (trendOnPrevious.getId() << (Byte.SIZE - TREND_ON_PREVIOUS_OFFSET - TREND_ON_PREVIOUS_LENGTH)));
        }
    }

    /**
    * Object containing the rational value of this field type representation.
    *
    * \memberof TRational
    */
    private Rational      value;

    /**
    * The trend on day (see Trend enumeration).
    *
    * \memberof TRational
    */
    private Trend         trendOnDay;

    /**
    * The trend on previous (see Trend enumeration).
    *
    * \memberof TRational
    */
    private Trend         trendOnPrevious;

    /**
    * The tick value of this field type representation (see the #getTick() method).
    *
    * \memberof TRational
    */
    private Tick          tick;
}
