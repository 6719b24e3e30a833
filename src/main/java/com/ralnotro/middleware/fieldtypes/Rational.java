/*
 * Holds a number as a long numerator plus a Denominator code that selects a row in static tables:
 * a power-of-ten or power-of-two divisor, a power-of-ten multiplier, or one of the two special
 * codes CABINET and UNDEFINED. Values come in through the constructors, set, initialize, assign,
 * fromString's text grammar or deserialize's binary form. They go out through toString, getDouble
 * and serialize. The binary form is a one-byte header packing sign, body length and denominator
 * id, followed by the little-endian magnitude. Arithmetic and rescaling convert operands through
 * the shared tables using overflow-checked long helpers that throw MiddlewareException. Exact
 * modes throw when a result cannot be stored, while inexact modes drop digits or move to a coarser
 * denominator instead.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ConvertedNumericType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class Rational extends BaseFieldType implements Comparable<Rational> {
  /**
   * Shared zero with the WHOLE denominator, built in the static block below; it stays null if that
   * construction throws.
   */
  public static Rational ZERO = null;
  /**
   * Maps a denominator id to its enum constant, so ids computed by arithmetic (trimming, stepping
   * to a coarser denominator) can be turned back into constants.
   */
  private static Denominator[] cachedDenominator;
  /**
   * Scale description for each denominator, indexed by Denominator.getId(); every conversion,
   * comparison and format step reads its divisor or multiplier from here.
   */
  private static DenominatorType[] denominatorTypeList;
  
  /**
   * Bounds for the overflow guards in multiplyNumerator, incrementNumerator, decrementNumerator,
   * fromString and deserialize.
   */
  static final long MIN_NUMERATOR = Long.MIN_VALUE;
  static final long MAX_NUMERATOR = Long.MAX_VALUE;
  
  static {
    try {
      // ZERO is built before the tables are filled; this works because set and isValidDenominator
      // look only at enum ids, never at the tables.
      ZERO = new Rational(0);
    }
    catch (MiddlewareException e) {
      e.printStackTrace();
    }
    
    // Both arrays get one slot per real denominator; the sentinel's id, 30, is the count.
    cachedDenominator = new Denominator[Denominator.NUMBER_OF_DENOMINATORS.getId()];
    denominatorTypeList = new DenominatorType[Denominator.NUMBER_OF_DENOMINATORS.getId()];
    Denominator[] values = Denominator.values();
    // values() lists the constants in declaration order, and their ordinals equal their ids here,
    // so slot i receives the constant whose id is i. The guard drops the 31st value, the
    // NUMBER_OF_DENOMINATORS sentinel.
    for(int i=0; i<values.length; i++) {
        if(i < cachedDenominator.length) {
          cachedDenominator[i] = values[i];
        }        
    }
    // Argument order is divisor, multiplier, decimal places, divisor digits, multiplier power.
    // WHOLE has both divisor 1 and multiplier 1, so it passes isDivisor and isMultiplier alike.
    // Code that branches on isMultiplier therefore treats it as a multiplier form with power 0.
    denominatorTypeList[Denominator.DENOMINATOR_WHOLE.getId()] = new DenominatorType(1, 1, 0, 0, 0);
    // Decimal rows have a divisor of 10^n and n places, so the value is numerator / 10^n: 125 in
    // 2DP is 1.25.
    denominatorTypeList[Denominator.DENOMINATOR_1DP.getId()] = new DenominatorType(10, 0, 1, 1, 0);
    denominatorTypeList[Denominator.DENOMINATOR_2DP.getId()] = new DenominatorType(100, 0, 2, 2, 0);
    denominatorTypeList[Denominator.DENOMINATOR_3DP.getId()] = new DenominatorType(1000, 0, 3, 3, 0);
    denominatorTypeList[Denominator.DENOMINATOR_4DP.getId()] = new DenominatorType(10000, 0, 4, 4, 0);
    denominatorTypeList[Denominator.DENOMINATOR_5DP.getId()] = new DenominatorType(100000, 0, 5, 5, 0);
    denominatorTypeList[Denominator.DENOMINATOR_6DP.getId()] = new DenominatorType(1000000, 0, 6, 6, 0);
    denominatorTypeList[Denominator.DENOMINATOR_7DP.getId()] = new DenominatorType(10000000, 0, 7, 7, 0);
    denominatorTypeList[Denominator.DENOMINATOR_8DP.getId()] = new DenominatorType(100000000, 0, 8, 8, 0);
    denominatorTypeList[Denominator.DENOMINATOR_9DP.getId()] = new DenominatorType(1000000000, 0, 9, 9, 0);
    // Multiplier rows have divisor 0, so isDivisor is false, and the value is numerator × 10^n: 5
    // in X1E2 is 500.
    denominatorTypeList[Denominator.DENOMINATOR_X1E1.getId()] = new DenominatorType(0, 10, 0, 0, 1);
    denominatorTypeList[Denominator.DENOMINATOR_X1E2.getId()] = new DenominatorType(0, 100, 0, 0, 2);
    denominatorTypeList[Denominator.DENOMINATOR_X1E3.getId()] = new DenominatorType(0, 1000, 0, 0, 3);
    denominatorTypeList[Denominator.DENOMINATOR_X1E4.getId()] = new DenominatorType(0, 10000, 0, 0, 4);
    denominatorTypeList[Denominator.DENOMINATOR_X1E5.getId()] = new DenominatorType(0, 100000, 0, 0, 5);
    denominatorTypeList[Denominator.DENOMINATOR_X1E6.getId()] = new DenominatorType(0, 1000000, 0, 0, 6);
    denominatorTypeList[Denominator.DENOMINATOR_X1E7.getId()] = new DenominatorType(0, 10000000, 0, 0, 7);
    denominatorTypeList[Denominator.DENOMINATOR_X1E8.getId()] = new DenominatorType(0, 100000000, 0, 0, 8);
    denominatorTypeList[Denominator.DENOMINATOR_X1E9.getId()] = new DenominatorType(0, 1000000000, 0, 0, 9);
    // For binary rows the place count is the power of two n, not a digit count. Since 2^n always
    // divides 10^n, an nth-of-two fraction converts exactly to n decimal places (3/8 = 375/1000),
    // and getLowestCommonDenominator relies on that.
    denominatorTypeList[Denominator.DENOMINATOR_HALF.getId()] = new DenominatorType(2, 0, 1, 1, 0);
    denominatorTypeList[Denominator.DENOMINATOR_QUARTER.getId()] = new DenominatorType(4, 0, 2, 1, 0);
    denominatorTypeList[Denominator.DENOMINATOR_8TH.getId()] = new DenominatorType(8, 0, 3, 1, 0);
    denominatorTypeList[Denominator.DENOMINATOR_16TH.getId()] = new DenominatorType(16, 0, 4, 2, 0);
    denominatorTypeList[Denominator.DENOMINATOR_32ND.getId()] = new DenominatorType(32, 0, 5, 2, 0);
    denominatorTypeList[Denominator.DENOMINATOR_64TH.getId()] = new DenominatorType(64, 0, 6, 2, 0);
    denominatorTypeList[Denominator.DENOMINATOR_128TH.getId()] = new DenominatorType(128, 0, 7, 3, 0);
    denominatorTypeList[Denominator.DENOMINATOR_256TH.getId()] = new DenominatorType(256, 0, 8, 3, 0);
    denominatorTypeList[Denominator.DENOMINATOR_512TH.getId()] = new DenominatorType(512, 0, 9, 3, 0);
    // CABINET has divisor 1 but no multiplier; because 1 % 10 is not 0, isDivisorBinary reports
    // true for it.
    denominatorTypeList[Denominator.DENOMINATOR_CABINET.getId()] = new DenominatorType(1, 0, 0, 0, 0);
    // UNDEFINED has neither divisor nor multiplier, so the scaling and arithmetic paths check for
    // it before touching these numbers.
    denominatorTypeList[Denominator.DENOMINATOR_UNDEFINED.getId()] = new DenominatorType(0, 0, 0, 0, 0);
  }

  /**
   * One immutable table row: divisor forms give numerator / divisor, and multiplier forms give
   * numerator × multiplier.
   */
  static class DenominatorType {
    private long divisor;
    private long multiplier;
    private int nDecimalPlaces;
    /**
     * Count of decimal digits in the divisor: 1 for 2 to 8, 2 for 16 to 64, 3 for 128 to 512.
     */
    private int nDivisorDigits;
    /**
     * Exponent that toString prints after "*10^" and that fromString's "*10^" form is matched
     * against.
     */
    private int multiplierPower;
    
    public DenominatorType(long divisor, long multiplier, int nDecimalPlaces, int nDivisorDigits, int multiplierPower) {
      this.divisor = divisor;
      this.multiplier = multiplier;
      this.nDecimalPlaces = nDecimalPlaces;
      this.nDivisorDigits = nDivisorDigits;
      this.multiplierPower = multiplierPower;
    }

    long getDivisor() {
      return divisor;
    }
    
    long getMultiplier() {
      return multiplier;
    }
    
    int getDecimalPlaces() {
      return nDecimalPlaces;
    }
    
    int getDivisorDigits() {
      return nDivisorDigits;
    }
    
    int getMultiplierPower() {
      return multiplierPower;
    }
    
    boolean isDivisor() {
      return (0 != divisor);
    }
    
    /**
     * True for any nonzero divisor not divisible by ten: the powers of two, and also 1 (WHOLE and
     * CABINET).
     */
    boolean isDivisorBinary() {
      return (isDivisor() && (0 != (divisor % 10) ) );
    }
    
    /**
     * True only for the divisors 10 through 10^9.
     */
    boolean isDivisorDecimal() {
      return (isDivisor() && (0 == (divisor % 10) ));
    }
    
    boolean isMultiplier() {
      return (0 != multiplier);
    }
  }

  /**
   * Layout of the one-byte header: 1 sign bit, 2 length-code bits and 5 denominator bits, 8 in
   * all. The *_OFFSET values count bit positions from the most significant bit. The shift
   * constants place the sign at bit 7, the length code at bits 6 and 5, and the denominator id at
   * bits 4 to 0.
   */
  static class SerializedHeaderDefinitions {
    static final int IS_NEGATIVE_OFFSET = 0;
    static final int IS_NEGATIVE_LENGTH = 1;
    static final int LENGTH_OFFSET = IS_NEGATIVE_OFFSET + IS_NEGATIVE_LENGTH;
    static final int LENGTH_LENGTH = 2;
    static final int DENOMINATOR_OFFSET = LENGTH_OFFSET + LENGTH_LENGTH;
    static final int DENOMINATOR_LENGTH = 5;
    
    private static final int LENGTH_MASK = (1 << LENGTH_LENGTH) - 1;
    private static final int LENGTH_SHIFT = 5;
    private static final int DENOMINATOR_LENGTH_MASK = (1 << DENOMINATOR_LENGTH) - 1;
    private static final int NEGATIVE_SHIFT = 7;
    private static final int NEGATIVE_MASK = (1 << IS_NEGATIVE_LENGTH) - 1;

    public static int getLength(byte serializedHeader) {
      // The two-bit code is an exponent, so codes 0 to 3 give 1, 2, 4 or 8 bytes. The mask also
      // strips the sign-extension bits that >> copies in from a negative byte. Example: header
      // 0xA2 shifted right 5 and masked with 3 gives 1, so the body is 2 bytes.
      return (1 << ((serializedHeader >> LENGTH_SHIFT) & LENGTH_MASK));
    }   

    public static Denominator getDenominator(byte serializedHeader) {
      // The low five bits give ids 0 to 31; ids 30 and 31 come back as null through
      // intToDenominator, which deserialize then rejects.
      return (Denominator.intToDenominator((serializedHeader >> 0) & DENOMINATOR_LENGTH_MASK));
    }   
    
    public static boolean isNegative(byte serializedHeader) {
      // A set bit 7 makes the byte negative in Java, the arithmetic shift yields -1, and the mask
      // reduces that to 1.
      return (0 != ((serializedHeader >> NEGATIVE_SHIFT) & NEGATIVE_MASK));
    }
    
    public static short getSerializedHeader(boolean isNegative, long length, Denominator denominator) {
      // Inverse of getLength: lengths 1, 2 and 4 encode codes 0, 1 and 2, and any other length
      // encodes code 3 (8 bytes). The id goes into the low bits unmasked, so it must stay below
      // 32. Example: negative, 2 bytes, 2DP gives 0x80 | 0x20 | 0x02 = 0xA2. The short return type
      // keeps a set sign bit as a value up to 255 for appendUByte.
      switch((int)length) {
        case 1: return (short)((boolToInt(isNegative) << (NEGATIVE_SHIFT)) | (0 << LENGTH_SHIFT) | (denominator.getId() << 0));
        case 2: return (short)((boolToInt(isNegative) << (NEGATIVE_SHIFT)) | (1 << LENGTH_SHIFT) | (denominator.getId() << 0));
        case 4: return (short)((boolToInt(isNegative) << (NEGATIVE_SHIFT)) | (2 << LENGTH_SHIFT) | (denominator.getId() << 0));
        default: return (short)((boolToInt(isNegative) << (NEGATIVE_SHIFT)) | (3 << LENGTH_SHIFT) | (denominator.getId() << 0));
      }
    }

    private static int boolToInt(boolean b) {
      // Returns IS_NEGATIVE_LENGTH, which is 1, the only nonzero value the one-bit sign field can
      // hold.
      return (b ? IS_NEGATIVE_LENGTH : 0);
    }
  }  
  
  /**
   * Type code returned by getType; assign compares it before casting.
   */
  public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_RATIONAL;
  
  /** 
   * Denominator for the Field
   */
  public enum Denominator {
    DENOMINATOR_WHOLE(0),              /**< Denominator is Whole (1) */
    DENOMINATOR_1DP(1),                /**< Denominator is 1 Decimal Place (10) */
    DENOMINATOR_2DP(2),                /**< Denominator is 2 Decimal Places (100)*/
    DENOMINATOR_3DP(3),                /**< Denominator is 3 Decimal Places (1000)*/
    DENOMINATOR_4DP(4),                /**< Denominator is 4 Decimal Places (10000)*/
    DENOMINATOR_5DP(5),                /**< Denominator is 5 Decimal Places (100000)*/
    DENOMINATOR_6DP(6),                /**< Denominator is 6 Decimal Places (1000000)*/
    DENOMINATOR_7DP(7),                /**< Denominator is 7 Decimal Places (10000000)*/
    DENOMINATOR_8DP(8),                /**< Denominator is 8 Decimal Places (100000000)*/
    DENOMINATOR_9DP(9),                /**< Denominator is 9 Decimal Places (1000000000)*/
    DENOMINATOR_X1E1(10),              /**< Denominator is Multiplied by 10^1 (10)*/
    DENOMINATOR_X1E2(11),              /**< Denominator is Multiplied by 10^2 (100)*/
    DENOMINATOR_X1E3(12),              /**< Denominator is Multiplied by 10^3 (1000)*/
    DENOMINATOR_X1E4(13),              /**< Denominator is Multiplied by 10^4 (10000)*/
    DENOMINATOR_X1E5(14),              /**< Denominator is Multiplied by 10^5 (100000)*/
    DENOMINATOR_X1E6(15),              /**< Denominator is Multiplied by 10^6 (1000000)*/
    DENOMINATOR_X1E7(16),              /**< Denominator is Multiplied by 10^7 (10000000)*/
    DENOMINATOR_X1E8(17),              /**< Denominator is Multiplied by 10^8 (100000000)*/
    DENOMINATOR_X1E9(18),              /**< Denominator is Multiplied by 10^9 (1000000000)*/
    DENOMINATOR_HALF(19),              /**< Denominator is 1/2 (2)*/
    DENOMINATOR_QUARTER(20),           /**< Denominator is 1/4 (4)*/
    DENOMINATOR_8TH(21),               /**< Denominator is 1/8 (8)*/
    DENOMINATOR_16TH(22),              /**< Denominator is 1/16 (16)*/
    DENOMINATOR_32ND(23),              /**< Denominator is 1/32 (32)*/
    DENOMINATOR_64TH(24),              /**< Denominator is 1/64 (64)*/
    DENOMINATOR_128TH(25),             /**< Denominator is 1/128 (128)*/
    DENOMINATOR_256TH(26),             /**< Denominator is 1/256 (256)*/
    DENOMINATOR_512TH(27),             /**< Denominator is 1/512 (512)*/
    DENOMINATOR_CABINET(28),           /**< Special Denominator for Cabinet (1) */
    DENOMINATOR_UNDEFINED(29),         /**< Undefined */
    NUMBER_OF_DENOMINATORS(30);        /**< The number of *defined* denominators */

    private int id;

    Denominator(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }

    /**
     * An id of 30 or more names no defined denominator and gives null.
     */
    public static Denominator intToDenominator(int id) {
      return id < cachedDenominator.length ? cachedDenominator[id] : null;
    }
  }
  
  /**
   * Signed count whose meaning depends on the denominator: 125 is 1.25 with 2DP, 12500 with X1E2,
   * and 125/4 with QUARTER. set keeps it 0 for CABINET and UNDEFINED.
   */
  private long numerator;
  private Denominator denominator;
  
  /**
   * Sets no field; the other constructors chain here and then call set or assign.
   */
  public Rational() {
  }

  @Override
  public short getType() {
    return FIELD_TYPE;
  }

  public Rational(IFieldType fieldType) throws MiddlewareException {
    this();
    
    // Copies type, numerator and denominator through assign, throwing MISMATCH when the source's
    // type code is not FIELD_TYPE.
    assign(fieldType);
  }

  /**
   * Makes an integer value with the WHOLE denominator.
   */
  public Rational(long numerator) throws MiddlewareException {
    this();
    
    set(numerator, Denominator.DENOMINATOR_WHOLE);
  }

  public Rational(long numerator, Denominator denominator) throws MiddlewareException {
    this();
    
    set(numerator, denominator);
  }
  
  /**
   * Hashes the whole part as compareTo computes it, so equal values held with different
   * denominators, such as 1 and 1.0, hash alike. Values that compare equal whatever their
   * numerator hash as 0.
   */
  @Override
  public int hashCode() {
    if (!isInitialized() || Denominator.DENOMINATOR_UNDEFINED == denominator || Denominator.DENOMINATOR_CABINET == denominator) {
      return 0;
    }
    try {
      // The value is the scaled numerator divided by the divisor, truncated toward zero, so 150 in
      // 2DP and 15 in 1DP both hash to 1. A multiplier form whose scaled numerator overflows falls
      // back to the raw numerator.
      return (int) (getScaledNumerator() / getDivisor());
    }
    catch (MiddlewareException e) {
      return (int) numerator;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    // Requires the exact same class, then compares by value through compareTo, so 1.5 held as 15
    // in 1DP equals 3/2 held as 3 in HALF.
    if (null == obj || obj.getClass() != getClass()) {
      return false;
    }

    return 0 == compareTo((Rational)obj);
  }

  /**
   * Stores an integer value with the WHOLE denominator.
   */
  public void set(long numerator) throws MiddlewareException {
    set(numerator, Denominator.DENOMINATOR_WHOLE);
  }
  
  public void set(long numerator, Denominator denominator) throws MiddlewareException {
    // A null denominator or the sentinel fails with INVALID_PARAMETER before any field changes;
    // the numerator test compares against Long.MIN_VALUE.
    if (!isValidNumerator(numerator) || !isValidDenominator(denominator)) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }
    
    // CABINET and UNDEFINED carry no magnitude, so their numerator is forced to 0 whatever was
    // passed; deserialize likewise insists on a zero body for them.
    this.numerator = (Denominator.DENOMINATOR_UNDEFINED != denominator && Denominator.DENOMINATOR_CABINET != denominator ? numerator : 0);
    this.denominator = denominator;
    isInitialized = true;
  }
  
  private static boolean isValidNumerator(long numerator) {
    return (numerator >= MIN_NUMERATOR);
  }
  
  /**
   * Measures one serialized value without keeping it. The start offset goes into
   * serializedBodyOffset[0], the header and body are consumed, and the byte count consumed (1 +
   * body length) goes into serializedBodyLength[0]. Either array may be null to skip that output.
   */
  public static void validateSerializedLengthAndBody(/*IN*/ MessageValidator messageValidator, int[/*1*/] serializedBodyOffset, int[/*1*/] serializedBodyLength)  throws MiddlewareException {
    int offset = messageValidator.getOffset();
    
    if (null != serializedBodyOffset) {
      serializedBodyOffset[0] = offset;
    }
    
    validateSerializedLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);

    if (null != serializedBodyLength) {
      serializedBodyLength[0] = messageValidator.getOffset() - offset;
    }
  }

  @Override
  public void deserializeLengthAndBody(/*IN*/ MessageValidator messageValidator, /*IN*/ /*unsigned*/ long maxSerializedBodyLength) throws MiddlewareException {
    // The header already carries the body length, so there is no separate length prefix to read.
    deserialize(messageValidator, maxSerializedBodyLength);
  }
  
  @Override
  public void deserializeLengthAndBody(/*IN*/ MessageValidator messageValidator) throws MiddlewareException {
    // Uses the library's undefined-maximum constant as the cap.
    deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
  }

  static void validateSerializedLengthAndBody(/*IN*/ MessageValidator messageValidator, /*IN*/ /*unsigned*/ long maxSerializedBodyLength)  throws MiddlewareException {
    // Checks only the header's length code against the cap and then skips over the body; the sign
    // and denominator bits are not examined.
    byte serializedHeader = messageValidator.validateByteCopy();
    int  constrainedLength = SerializedHeaderDefinitions.getLength(serializedHeader);
        
    // The cap covers the header byte too, so an 8-byte body needs a cap of at least 9.
    if (getMaxSerializedBodyLength(constrainedLength) > maxSerializedBodyLength) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }
  
    messageValidator.validateBytes(constrainedLength);
  }
  
  @Override
  public void deserialize(/*IN*/ MessageValidator messageValidator, /*IN*/ /*unsigned*/ long maxSerializedBodyLength) throws MiddlewareException {
        
    byte serializedHeader = messageValidator.validateByteCopy();
    int  constrainedLength = SerializedHeaderDefinitions.getLength(serializedHeader);
    
    if (getMaxSerializedBodyLength(constrainedLength) > maxSerializedBodyLength) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }

    // The magnitude is read unsigned and little-endian. A magnitude above Long.MAX_VALUE can only
    // appear as a negative long, which is why the range checks below compare unsigned.
    long unsignedValue = messageValidator.validateUnsignedBinaryIntegral(constrainedLength, MessageHandler.Endian.ENDIAN_LITTLE);
    
    Denominator denominator = SerializedHeaderDefinitions.getDenominator(serializedHeader);
    // Header ids 30 and 31 arrive here as null and fail as INVALID_FORMAT, after the body has
    // already been consumed.
    if (!isValidDenominator(denominator)) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED != denominator && Denominator.DENOMINATOR_CABINET != denominator) {
      if (SerializedHeaderDefinitions.isNegative(serializedHeader)) {
        // The magnitude is unsigned: up to Long.MAX_VALUE + 1, which negates to Long.MIN_VALUE.
        if (Long.compareUnsigned(unsignedValue, MAX_NUMERATOR + 1) > 0) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
        }
        numerator = -unsignedValue;
      }
      else {
        // A positive magnitude may reach Long.MAX_VALUE but no further.
        if (Long.compareUnsigned(unsignedValue, MAX_NUMERATOR) > 0) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
        }
        numerator = unsignedValue;
      }
    }
    else if (0 != unsignedValue) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }
    else {
      numerator = 0;
    }
    
    // An exception before this point leaves the denominator and the initialized flag as they were,
    // and the numerator is written only after its range check has passed.
    this.denominator = denominator;
    isInitialized = true;
  }
  
  private static boolean isValidDenominator(Denominator denominator) {
      // Accepts ids 0 to 29, including UNDEFINED and CABINET; only null and the sentinel fail.
      return null != denominator && denominator.getId() < Denominator.NUMBER_OF_DENOMINATORS.getId();
  }
  
  private static int getMaxSerializedBodyLength(int numeratorSize) {
    // One header byte plus the numerator bytes, so a 2-byte magnitude gives 3.
    return 1 +                 //Serialized Header
           numeratorSize + //Numerator
           0;
  }

  public Denominator getDenominator() throws MiddlewareException {
    // Reading from an uninitialized value fails with NOT_INITIALIZED rather than returning a null
    // denominator.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    return denominator;
  }
  
  public void setDenominator(Denominator denominator) throws MiddlewareException {
    // Changes the representation while keeping the value as far as the target can hold it.
    // Example: 125 in 2DP moved to 1DP becomes 13 (1.3, rounded), and moved to QUARTER becomes 5
    // (5/4). Overflow, an UNDEFINED side or a CABINET target throws, and because scaling finishes
    // before assignment, both fields then stay as they were.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }

    if (!isValidDenominator(denominator)) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }
    
    this.numerator = scaleNumerator(numerator, this.denominator, denominator);
    this.denominator = denominator;
  }
  
  public long getNumerator(Denominator denominator) throws MiddlewareException {
    // Same conversion as setDenominator, returned without storing it.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    return scaleNumerator(numerator, this.denominator, denominator);
  }
  
  private long scaleNumerator(long numerator, Denominator sourceDenominator, Denominator targetDenominator) throws MiddlewareException {
    // Works from value = numerator × multiplier or numerator / divisor. An identical pair returns
    // at once. UNDEFINED on either side, or a CABINET target, throws OUT_OF_RANGE. A CABINET
    // source passes through as a binary divisor of 1.
    if (sourceDenominator == targetDenominator) {
      return numerator;
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == sourceDenominator || Denominator.DENOMINATOR_UNDEFINED == targetDenominator || Denominator.DENOMINATOR_CABINET == targetDenominator) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }

    DenominatorType sourceDenominatorType = denominatorTypeList[sourceDenominator.getId()];
    DenominatorType targetDenominatorType = denominatorTypeList[targetDenominator.getId()];
    
    // Multiplier sources include WHOLE, with a multiplier of 1.
    if (sourceDenominatorType.isMultiplier()) {
      if (targetDenominatorType.isMultiplier()) {
        if (sourceDenominatorType.getMultiplier() <= targetDenominatorType.getMultiplier()) {
            // Moving to a larger multiplier shrinks the numerator by the ratio with rounding: 25
            // in X1E1 (250) to X1E2 gives 25/10 = 2.5, which rounds to 3 (300).
            return divideNumerator(numerator, targetDenominatorType.getMultiplier() / sourceDenominatorType.getMultiplier());
        }
        else {
           // Moving to a smaller multiplier grows the numerator by the ratio: 3 in X1E2 to X1E1
           // gives 30.
           return multiplyNumerator(numerator, sourceDenominatorType.getMultiplier() / targetDenominatorType.getMultiplier());
        }
      }
      else {
        // Multiplier to divisor multiplies by both: 5 in X1E2 to 2DP gives 5 × 100 × 100 = 50000
        // (500.00), and WHOLE to 2DP multiplies by 1 × 100.
        return multiplyNumerator(numerator, sourceDenominatorType.getMultiplier() * targetDenominatorType.getDivisor());
      }
    }
    else if (targetDenominatorType.isMultiplier()) {
      // Divisor to multiplier divides by both with rounding: 12345 in 2DP (123.45) to X1E1 divides
      // by 1000, giving 12.345, which rounds to 12 (120).
      return divideNumerator(numerator, targetDenominatorType.getMultiplier() * sourceDenominatorType.getDivisor());
    }
    else {
      // Within one family, one divisor divides the other, so the ratio is an exact integer and
      // only a shrinking step rounds: 125 in 2DP to 1DP gives 12.5, which rounds to 13.
      if (((sourceDenominatorType.isDivisorDecimal() && targetDenominatorType.isDivisorDecimal()) ||
           (sourceDenominatorType.isDivisorBinary() && targetDenominatorType.isDivisorBinary() ))) {
        if (sourceDenominatorType.getDivisor() >= targetDenominatorType.getDivisor()) {
          return divideNumerator(numerator, sourceDenominatorType.getDivisor() / targetDenominatorType.getDivisor());
        }
        else {
          return multiplyNumerator(numerator, targetDenominatorType.getDivisor() / sourceDenominatorType.getDivisor());
        }
      }
      else {
        // Mixing decimal and binary multiplies first, so only the final division rounds: 3 in
        // QUARTER (0.75) to 1DP gives 30 / 4 = 7.5, which rounds to 8 (0.8).
        numerator = multiplyNumerator(numerator, targetDenominatorType.getDivisor());
        return divideNumerator(numerator, sourceDenominatorType.getDivisor());
      }
    }
  }
  
  /* unsigned */
  private long multiplyNumerator(long numerator, long multiplier) throws MiddlewareException {
    // Leave trivial results alone
    if ((0 == numerator) || (1 == multiplier)) {
      // A zero numerator or a multiplier of 1 returns unchanged; a multiplier of 0 skips the
      // guards below and yields 0.
      return numerator;
    }
    
    // Ensure we do not underflow or overflow
    if (0 != multiplier) {
      // Each sign combination compares one factor against a bound divided by the other, so the
      // test itself cannot overflow. Example: 922337203685477581 × 10 is rejected because it
      // exceeds MAX_NUMERATOR / 10 = 922337203685477580.
      if (numerator > 0) {  
        if (multiplier > 0) {
          if (numerator > MAX_NUMERATOR / multiplier) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        } else if (multiplier < MIN_NUMERATOR/ numerator) {
             throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
        }
      } else {
        if (multiplier < 0) {
          if (-numerator > MAX_NUMERATOR / -multiplier) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        } else if (numerator < MIN_NUMERATOR / multiplier) {
             throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
        }
      }
    }
    
    // At this point no overflow or underflow condition will happen
    numerator *= multiplier;

    return numerator;
  }
  
  /* unsigned */
  private long divideNumerator(long numerator, long divisor) throws MiddlewareException {
    // Magnitude of the remainder, used below to decide the rounding.
    long fraction;
    boolean isPositive;
    
    // Ensure no divide-by-0
    if (0 == divisor) {
      // Division by zero is reported as OUT_OF_RANGE instead of raising ArithmeticException.
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }
    
    // Leave trivial results alone
    if ((0 == numerator) || (1 == divisor)) {
      return numerator;
    }

    fraction = (getAbsoluteValue(numerator) % getAbsoluteValue(divisor));
    // Sign of the true quotient, decided before the truncating division discards it.
    isPositive = (( ((numerator >= 0) && (divisor >= 0))  ||
                    ((numerator < 0) && (divisor < 0)) ));

    // Java integer division truncates toward zero; the adjustment below rounds the result.
    numerator /= divisor;

    // Round the result
    
    if (0 != fraction) {
      // A positive quotient rounds up at half or more: 7 / 2 is 3 remainder 1, and 2 × 1 ≥ 2 gives
      // 4.
      if (isPositive) {
        // Rounding up the result is necessary as the remainder is
        // at least half of the divisor
        if ((2 * fraction) >= getAbsoluteValue(divisor)) {
          ++numerator;
        }
      } else {
        // A negative quotient moves down only past half: -7 / 2 stays -3, while -8 / 3 = -2
        // remainder 2 becomes -3 since 4 > 3. Ties therefore go toward positive infinity for both
        // signs.
        if ((2 * fraction) > getAbsoluteValue(divisor)) {
          --numerator;
        }
      }             
    }

    return numerator;
  }

  private long getScaledNumerator() throws MiddlewareException {
    // Paired with getDivisor, this gives value = scaled numerator / divisor. A multiplier form
    // returns numerator × multiplier over 1 (5 in X1E2 gives 500), and a divisor form returns its
    // numerator unchanged (125 over 100 for 2DP). An overflowing product throws OUT_OF_RANGE.
    DenominatorType denominatorType = denominatorTypeList[denominator.id];
    
    /* unsigned */
    long numerator = this.numerator;
    
    if (0 != denominatorType.multiplier) {
      numerator = multiplyNumerator(numerator, denominatorType.multiplier);
    }
    
    return numerator;
  }
  
  public long getNumerator() throws MiddlewareException {
    // Returns the raw count in the current denominator, with no scaling.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    return numerator;
  }
  
  @Override
  public String toString() {
    // The output matches the grammar fromString parses: "123", "5*10^2", "-0.05", "-1 3/4"; the
    // bracketed markers are the exceptions.
    if (!isInitialized()) {
      return "[NotInitialized]";
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      return "[UndefinedValue]";
    }

    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return "[CabinetValue]";
    }
    
    // The builder is created once and reused across calls; only the String built from it is
    // returned.
    if (sbHelper == null) {
      sbHelper = new StringBuilder();
    }
    
    sbHelper.setLength(0);
        
    if (Denominator.DENOMINATOR_WHOLE == denominator) {
      sbHelper.append(numerator);
    }
    else {
      DenominatorType denominatorType = denominatorTypeList[denominator.getId()];
      
      if (denominatorType.isMultiplier()) {
        sbHelper.append(numerator);
        sbHelper.append("*10^");
        sbHelper.append(denominatorType.getMultiplierPower());
      }
      else if (denominatorType.isDivisorDecimal()) {
            
        // The sign is written separately because the integer part of -0.05 is 0, which would print
        // without its sign.
        if (numerator < 0) {
          sbHelper.append("-");
        }
        
        /* unsigned */
        long unsignedNumerator = getAbsoluteValue(numerator);
        
        long divisor = denominatorType.getDivisor();
        sbHelper.append(unsignedNumerator / divisor);
              
        sbHelper.append(".");
        
        /* unsigned */
        String decimalValueString = Long.toString(unsignedNumerator % divisor);
        
        // Pads the fractional digits to the denominator's place count: 5 in 2DP prints as "0.05",
        // not "0.5".
        int zeroFill = denominatorType.getDecimalPlaces() - decimalValueString.length();
        for(int i=0;i<zeroFill;i++) {
            sbHelper.append("0");
        }
        sbHelper.append(decimalValueString);
      }
      else {
        if (numerator < 0) {
          sbHelper.append("-");
        }
        
        /* unsigned */
        long unsignedNumerator = getAbsoluteValue(numerator);
                
        long divisor = denominatorType.getDivisor();
        // The whole part is left out when it is zero: 3 in QUARTER prints "3/4", and 7 in QUARTER
        // prints "1 3/4".
        if (0 != unsignedNumerator / divisor) {
          sbHelper.append(unsignedNumerator / divisor);
          sbHelper.append(" ");
        }
        
        sbHelper.append(unsignedNumerator % divisor);
        sbHelper.append("/");
        sbHelper.append(divisor);
      }
    }
    
    return sbHelper.toString();
  }
  
  /* unsigned */
  long getAbsoluteValue(long value) {
    // Long.MIN_VALUE negates to itself, and callers that treat the result as unsigned read it as
    // 2^63.
    return value >= 0 ? value : -value;
  }
  
  public void initialize(long numerator, Denominator denominator) {
    // Unlike set, this stores both values without validation and without zeroing the numerator for
    // CABINET or UNDEFINED; assign relies on it to copy fields verbatim.
    this.numerator = numerator;
    this.denominator = denominator;
    isInitialized = true;
  }

  @Override
  public void assign(IFieldType fieldType) throws MiddlewareException {
    // Assigning a value to itself is a no-op.
    if (fieldType == this) {
      return;
    }
    
    // Type codes must match before the cast below, otherwise MISMATCH is thrown.
    if (getType() != fieldType.getType()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
    }

    Rational assignFrom = (Rational)fieldType;
    // Reads the source's flag and fields directly; an uninitialized source resets this value
    // instead of copying.
    if (assignFrom.isInitialized) {
      this.initialize(assignFrom.numerator, assignFrom.denominator);
    }
    else {
      reset();
    }
  }
  
  public double getDouble() {
    // An uninitialized value returns 0.0. Multiplier forms are multiplied out in long arithmetic
    // first and return 0.0 if that overflows. Divisor forms divide in double: 125 in 2DP gives
    // 1.25.
    if (!isInitialized()) {
      return 0.0;
    }

    long numerator = this.numerator;
    
    long divisor = 0;
    DenominatorType denominatorType = denominatorTypeList[denominator.getId()];
    if (denominatorType.isMultiplier()) {
      try {
        numerator = multiplyNumerator(numerator, denominatorType.getMultiplier());
        divisor = 1;
      }
      catch (MiddlewareException e) {
        return 0.0;
      }
    }
    else {
      divisor = denominatorType.getDivisor();
    }
    return ((double)numerator / (double)(divisor));    
  }
  
  /* unsigned */
  public static long getMaxSerializedLength(int numeratorSize) {
    // Same as the body length: one header byte plus numeratorSize.
    return getMaxSerializedBodyLength(numeratorSize);
  }

  @Override
  public int compareTo(Rational rhs) {
    // Ordering rules: uninitialized values sort below everything else and equal each other.
    // UNDEFINED comes next, and CABINET sits between the non-positive and the positive values. All
    // other values compare numerically, whatever their denominators.
    if (!isInitialized()) {
      return (!rhs.isInitialized() ? 0 : -1);
    }

    if (!rhs.isInitialized()) {
      return 1;
    }

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = rhs.denominator;
    
    // UNDEFINED equals UNDEFINED and sorts below every initialized non-UNDEFINED value.
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      return (Denominator.DENOMINATOR_UNDEFINED == rhsDenominator ? 0 : -1);
    }

    if (Denominator.DENOMINATOR_UNDEFINED == rhsDenominator) {
      return 1;
    }
    
    if (Denominator.DENOMINATOR_CABINET == denominator) {
      // CABINET equals CABINET, is greater than any zero or negative value and is less than any
      // positive one; only the sign of the other raw numerator is read.
      return (Denominator.DENOMINATOR_CABINET == rhsDenominator ? 0 : (rhs.numerator > 0 ? -1 : 1));
    }
    
    if (Denominator.DENOMINATOR_CABINET == rhsDenominator) {
      return (this.numerator > 0 ? 1 : -1);
    }

    /* unsigned */
    long numerator;
    long divisor;
    
    try {
      // Overflow while scaling a multiplier form prints the trace and reports this value as
      // greater.
      numerator = getScaledNumerator();
      divisor = getDivisor();
    }
    catch (MiddlewareException e) {
      e.printStackTrace();
      return 1;
    }

    long rhsNumerator;
    long rhsDivisor;

    try {
      rhsNumerator = rhs.getScaledNumerator();
      rhsDivisor = rhs.getDivisor();
    }
    catch (MiddlewareException e) {
      e.printStackTrace();
      return 1;
    }
    
    /* unsigned */
    long whole = numerator / divisor;
    long rhsWhole = rhsNumerator / rhsDivisor;

    // Whole parts are compared first, truncated toward zero: 2.25 and 2 3/4 both give 2, so the
    // fractions decide.
    if (whole != rhsWhole) {
      return (whole > rhsWhole ? 1 : -1);
    }

    /* unsigned */
    long fraction = numerator % divisor;
    // Remainders keep the numerator's sign, so -0.5 against 0.5 compares -5 with 5 and yields -1
    // even though both whole parts are 0.
    long rhsFraction = rhsNumerator % rhsDivisor;

    // If the fraction has the same precision, we can simply compare the values.
    if (denominator != rhsDenominator) {

      // At this point, we need to compare the precision of the fraction.

      /* unsigned */
      long highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(fraction), getAbsoluteValue(rhsFraction));
      // Dividing both remainders by the same positive factor keeps their order while shrinking
      // them before the multiplications below.
      fraction /= highestCommonFactor;
      rhsFraction /= highestCommonFactor;
            
      /* unsigned */
      long lowestCommonDivisor;
      try {
        // Both remainders are brought to the lowest common multiple of the divisors. Example: 0.75
        // (75 over 100) against 3/4 (3 over 4). The common factor 3 gives 25 and 1, the multiple
        // of 100 and 4 is 100, and both sides become 25, so they are equal.
        lowestCommonDivisor = getLowestCommonDivisor(divisor, rhsDivisor);
      }
      catch (MiddlewareException e) {
        e.printStackTrace();
        return 1;
      }
      
      try {
        fraction = multiplyNumerator(fraction, lowestCommonDivisor / divisor);
      }
      catch (MiddlewareException e) {
          e.printStackTrace();
          return 1;
      }

      try {
        rhsFraction = multiplyNumerator(rhsFraction, lowestCommonDivisor/ rhsDivisor);
      }
      catch (MiddlewareException e) {
        e.printStackTrace();
        return 1;
      }
    }

    // Here the remainders share a scale, so comparing them directly decides the order.
    return (fraction == rhsFraction ? 0 : (fraction > rhsFraction ? 1 : -1));
  }
  
  /* unsigned */
  private long getDivisor() throws MiddlewareException {
    // Multiplier forms, WHOLE included, use 1, so their scaled numerator is the whole value.
    // Divisor forms use the table divisor, which is 0 for UNDEFINED; the callers exclude UNDEFINED
    // beforehand.
    DenominatorType denominatorType = denominatorTypeList[denominator.id];
    
    /* unsigned */
    long divisor;
    
    if (0 == denominatorType.multiplier) {
      divisor = denominatorType.divisor;
    }
    else {
        divisor = 1;
    }
    
    return divisor;
  }
  
  public long getHighestCommonFactor(long firstValue, long secondValue) {
    /* unsigned */
    long x = Math.max(firstValue, secondValue);
    
    /* unsigned */
    long y = Math.max(1, Math.min(firstValue, secondValue));
    
    /* unsigned */
    long r;    
    while (0  != (r = (x % y))) {
        x = y;
        y = r;
    }

    return y;
  }
    
  public long getLowestCommonDivisor(long firstValue, long secondValue) throws MiddlewareException {    
    /* unsigned */
    long highestCommonFactor = getHighestCommonFactor(firstValue, secondValue);
    
    // Tests first / factor against MAX_NUMERATOR / second before multiplying, so the product
    // cannot overflow. Examples: 100 and 4 have factor 4, giving 25 × 4 = 100; 10 and 4 have
    // factor 2, giving 5 × 4 = 20.
    if (((firstValue/highestCommonFactor) > (MAX_NUMERATOR)/(secondValue))) {    
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }

    /* unsigned */
    long lowestCommonDivisor = ((firstValue/highestCommonFactor) * (secondValue));
    return lowestCommonDivisor;
  }
  
  @Override
  public void fromString(/*IN*/ MessageValidator messageValidator) throws MiddlewareException {
    // Parses one of an integer "123", a decimal "-1.25", a fraction "3/4", a mixed number "1 3/4"
    // or a multiplier form "5*10^2", reading to the end of the validator. Empty input is
    // INVALID_LENGTH, and any other byte is INVALID_FORMAT. The text must land on a table
    // denominator, and the result is stored through set.
    if (messageValidator.isEndOfMessage()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
    }
    
    // Digit-count limits from ConvertedNumericType; the overflow guards below run only once a run
    // of digits reaches them.
    long SIGNED_DIGITS_10 = ConvertedNumericType.SignedLong.getDigits10();
    long UNSIGNED_DIGITS_10 = ConvertedNumericType.UnsignedLong.getDigits10();
    
    boolean negative = false;
    
    /* unsigned */ 
    long numerator = 0;
    long fraction = 0;
    long fractionDigits = 0;

    /* unsigned */
    long divisor = 1;
    long divisorDigits = 0;
    
    long power = 0;

    // These flags record which separators have been seen; each separator case rejects orders the
    // grammar does not allow.
    boolean decimalPointFound = false;
    boolean divisorSeparatorFound = false;
    boolean fractionSeparatorFound = false;
    boolean multiplierSeparatorFound = false;
        
    /* unsigned */
    byte chr;
    
    while (!messageValidator.isEndOfMessage()) {
      chr = messageValidator.validateByteCopy();

      switch (chr) {
      case '+':
      case '-':
        // A sign is accepted only while the offset, read after the sign byte, is at most 1.
        if (messageValidator.getOffset() > 1) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
        if ('-' == chr) {
          negative = true;
        }
        break;
      case '/':
        // '/' may follow plain digits ("3/4") or a mixed number's space ("1 3/4"), but not a '.'
        // or a second '/'.
        if (decimalPointFound || divisorSeparatorFound) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
        divisorSeparatorFound = true;
        break;
      case '.':
        // Only one '.', and never after a space or '/', so "1 1.5" and "1/2.5" are rejected.
        if (fractionSeparatorFound || decimalPointFound || divisorSeparatorFound) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
        decimalPointFound = true;
        break;
      case '*':
        // '*' may not follow '.', ' ' or '/'. After it, the bytes are checked one at a time
        // against '1', '0' and '^', and the exponent is read as ASCII digits. Nothing may follow
        // the exponent.
        if (fractionSeparatorFound || decimalPointFound || divisorSeparatorFound) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
                
        multiplierSeparatorFound = true;
        messageValidator.validateBytes(1, '1', '1');
        messageValidator.validateBytes(1, '0', '0');
        messageValidator.validateBytes(1, '^', '^');
        power = messageValidator.validateUnsignedAsciiIntegral(1);
        
        if (!messageValidator.isEndOfMessage()) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        break;
      case ' ':
        // One space separates a mixed number's whole part from its fraction, and it must come
        // before any '.' or '/'.
        if (fractionSeparatorFound || decimalPointFound || divisorSeparatorFound) {
          throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
        fractionSeparatorFound = true;
        break;
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // Each digit goes to one of three accumulators: the divisor after '/', the fraction's
        // numerator after a space, and the numerator otherwise. After '.', each numerator digit
        // also multiplies the divisor by 10, so "1.25" ends as 125 over 100.
        if (divisorSeparatorFound) {
          // The overflow test is skipped while fewer digits than the unsigned limit have been
          // read; the bound is adjusted for the incoming digit.
          if ((divisorDigits >= UNSIGNED_DIGITS_10) &&
              (divisor > (MAX_NUMERATOR - (chr - '0')) / 10 )) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
          
          // The first divisor digit replaces the default divisor of 1
          divisor = (0 != divisorDigits++ ? 10 * divisor + (chr - '0') : chr - '0');
        } else if (fractionSeparatorFound) {
          // fractionDigits is incremented on every pass because the left side of && is always
          // evaluated.
          if ((fractionDigits++ >= SIGNED_DIGITS_10) &&
              (fraction > (MAX_NUMERATOR - (chr - '0')) / 10 )) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
          
          fraction = 10 * fraction + (chr - '0');
        } else {
          // Here the validator offset, which counts the sign and separators too, serves as the
          // digit count for the guard.
          if ((messageValidator.getOffset() > SIGNED_DIGITS_10) &&
              (numerator > (MAX_NUMERATOR - (chr - '0')) / 10) ) {
              throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }

          numerator = 10 * numerator + (chr - '0');

          if (decimalPointFound) {
            // A divisor above this would overflow when multiplied by 10.
            if (divisor > MAX_NUMERATOR / 10) {
              throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
            }

            divisor *= 10;
          }
        }
        
        break;
      default:
        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
      }
    }

    // Rejects a space with no fraction digits, a '.' with no digits after it (the divisor is still
    // 1), and a '/' with no divisor digits.
    if ((fractionSeparatorFound && 0 == fractionDigits) ||
        (decimalPointFound && 1 == divisor) ||
        (divisorSeparatorFound && 0 == divisorDigits)) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
    }
    
    if (fractionSeparatorFound) {
      // Folds a mixed number into one fraction after an overflow check: "1 3/4" gives 1 × 4 + 3 =
      // 7 over 4.
      if (numerator > (MAX_NUMERATOR - fraction) / divisor) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
      }
      
      numerator = numerator * divisor + fraction;
    }
    
    // The sign applies to the whole magnitude, so "-1 3/4" becomes -7 over 4, that is -1.75.
    if (negative) {
      numerator *= -1;
    }

    Denominator denominator;
    if (!multiplierSeparatorFound) {
      // The divisor must exactly equal a table divisor, so "1/3" or "2/10" finds no denominator.
      denominator = getDenominatorByDivisor(divisor);
    } else {
      // Power 0 finds WHOLE, the first multiplier row with power 0. A power above 9 finds nothing,
      // and set rejects the resulting null with INVALID_PARAMETER.
      denominator = getDenominatorByMultiplierPower(power);
    }
    
    set(numerator, denominator);
  }

  private Denominator getDenominatorByMultiplierPower(long multiplierPower) {
    // Linear scan in id order for a multiplier row with the given power; null when none matches.
    for (int iDenominator=0; iDenominator < Denominator.NUMBER_OF_DENOMINATORS.getId(); ++iDenominator) {
      DenominatorType denominatorType = denominatorTypeList[iDenominator];
      if (denominatorType.isMultiplier() && denominatorType.getMultiplierPower() == multiplierPower) {
        return cachedDenominator[iDenominator];
      }
    }

    return null;
  }
  
  private Denominator getDenominatorByDivisor(/* unsigned */ long divisor) {
      // A zero divisor matches nothing.
      if (0 == divisor) {
          return null;
      }

      // Scans in id order for an exact divisor match, so 1 finds WHOLE (id 0) ahead of CABINET (id
      // 28), and 3 finds nothing.
      for (int iDenominator=0; iDenominator < Denominator.NUMBER_OF_DENOMINATORS.getId(); ++iDenominator) {
        DenominatorType denominatorType = denominatorTypeList[iDenominator];
        if (denominatorType.isDivisor() && denominatorType.getDivisor() == divisor ) {
          return cachedDenominator[iDenominator];
        }
      }

      return null;
  }
  
  @Override
  public String getFromStringFormat() {
    // No format string is offered for this type.
    return "";
  }
  
  @Override
  public long getSerializedLength() {
    // The serialized length equals the body length here, since no separate length prefix is
    // written.
    return getSerializedBodyLength();
  }
  
  public long getSerializedBodyLength() {
    // Header byte plus the compressed magnitude, or 0 when uninitialized: -300 needs 3.
    return isInitialized()
        ? getMaxSerializedBodyLength((int) getCompressedNumeratorSize())
        : 0;
  }
  
  public long getCompressedNumeratorSize() {
    // The size depends on the magnitude only; the sign travels in the header.
    return getCompressedValueSize(getAbsoluteValue(numerator));
  }
  
  /**
   * Chooses the smallest of the four lengths the header can encode. For example, 300 needs 2
   * bytes, and 70000 needs 4. The value is compared unsigned, so the magnitude of Long.MIN_VALUE
   * needs 8.
   */
  public int getCompressedValueSize(/* unsigned */ long value) {
    if (Long.compareUnsigned(value, 0xFF) <= 0) {
      return 1;
    }
    
    if (Long.compareUnsigned(value, 0xFFFF) <= 0) {
      return 2;
    }
    
    if (Long.compareUnsigned(value, 0xFFFFFFFFL) <= 0) {
      return 4;
    }

    return 8;
  }
  
  @Override
  public void serialize(/*OUT*/ MessageBuilder messageBuilder, /*IN*/ /*unsigned*/ long maxSerializedBodyLength) throws MiddlewareException {
    // Writes the header and then the magnitude in the smallest of 1, 2, 4 or 8 bytes; deserialize
    // reverses this. Example: -300 in WHOLE gives header 0xA0 and body bytes 0x2C 0x01.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }

    /* unsigned */
    long absoluteValue = getAbsoluteValue();
    boolean isNegative = isNegative();

    /* unsigned */
    long compressedLength = getCompressedValueSize(absoluteValue);
    // The cap includes the header byte and is checked before anything is written.
    if (getMaxSerializedBodyLength((int)compressedLength) > maxSerializedBodyLength) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }
    
    short serializedHeader = SerializedHeaderDefinitions.getSerializedHeader(isNegative, compressedLength, denominator);
    messageBuilder.appendUByte(serializedHeader);
    messageBuilder.appendUIntegral(absoluteValue, (int)compressedLength, MessageHandler.Endian.ENDIAN_LITTLE);
  }
  
  private long getAbsoluteValue() {
    return numerator >= 0 ? numerator : -numerator;
  }
  
  private boolean isNegative() {
    return numerator < 0;
  }
  
  @Override
  public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
    serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
  }
  
  public void serializeLengthAndBody(MessageBuilder messageBuilder, /*unsigned*/ long maxSerializedBodyLength) throws MiddlewareException {
    serialize(messageBuilder, maxSerializedBodyLength);
  }
  
  public void multiply(/*IN*/ final Rational rhs) throws MiddlewareException {
    // Defaults to exact mode, which throws rather than rounding when the product cannot be stored.
    multiply(rhs, true);
  }
  
  public void multiply(/*IN*/ final Rational rhs, boolean isExactCalculation) throws MiddlewareException {
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    // UNDEFINED on either side is OUT_OF_RANGE.
    if ((Denominator.DENOMINATOR_UNDEFINED == denominator) || (Denominator.DENOMINATOR_UNDEFINED == rhs.denominator)) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    // A CABINET value absorbs the multiplication and stays unchanged.
    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    // A CABINET right-hand side turns this value into CABINET with a zero numerator.
    if (Denominator.DENOMINATOR_CABINET == rhs.denominator) {
      numerator = 0;
      denominator = Denominator.DENOMINATOR_CABINET;
      return;
    }

    /* unsigned */
    long numerator = getScaledNumerator();
    // Both operands are passed as scaled numerator over divisor, so multiplier forms arrive as
    // plain integers over 1.
    long divisor = getDivisor();
    long rhsNumerator = rhs.getScaledNumerator();
    long rhsDivisor = rhs.getDivisor();
        
    multiply(isExactCalculation, numerator, divisor, rhsNumerator, rhsDivisor);
  }
  
  public void multiply(/*IN*/ final UInt rhs) throws MiddlewareException {
    // The integer operand is passed as a value over 1, always in inexact mode. CABINET stays
    // unchanged, and UNDEFINED throws.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    /* unsigned */
    long numerator = getScaledNumerator();
    long divisor = getDivisor();
    long rhsNumerator = rhs.getValue();
    long rhsDivisor = 1;
        
    multiply(false, numerator, divisor, rhsNumerator, rhsDivisor);
  }
  
  public void multiply(/*IN*/ final SInt rhs) throws MiddlewareException {
    // Same as the UInt overload, for a signed integer operand.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    /* unsigned */
    long numerator = getScaledNumerator();
    long divisor = getDivisor();
    long rhsNumerator = rhs.getValue();
    long rhsDivisor = 1;
        
    multiply(false, numerator, divisor, rhsNumerator, rhsDivisor);
  }
  
  private void multiply(boolean isExactCalculation, long numerator, long divisor, long rhsNumerator, long rhsDivisor) throws MiddlewareException {
    // Set when both operands are integers or either divisor is a power of ten. It is passed on as
    // shouldOnlyReturnDecimalDenominator, which limits the result to WHOLE and the decimal
    // denominators. Example: 0.5 × 1/4 gives 1/8, which lands in 3DP as 125 rather than in 8TH.
    boolean isDecimalDenominator = ( ( (1 == divisor) && (1 == rhsDivisor) ) ||
        ( 0 == (divisor % 10) ) ||
        ( 0 == (rhsDivisor % 10) ) );
    
    /* unsigned */
    long highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
    // Reducing each operand by its own common factor first keeps the products small: 15 over 10
    // becomes 3 over 2.
    numerator /= highestCommonFactor;
    divisor /= highestCommonFactor;
    
    highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(rhsNumerator), getAbsoluteValue(rhsDivisor));
    rhsNumerator /= highestCommonFactor;
    rhsDivisor /= highestCommonFactor;

    Denominator denominator = null;

    if (!isExactCalculation) {
      /* unsigned */
      long multiplier = 1;
      
      // Retries the numerator product until it fits. Each overflow drops a decimal digit from the
      // larger factor, and to keep the quotient about the same, also a digit from the larger
      // divisor. When both divisors are below 10 there is no digit left to drop, so the lost
      // factor of ten is counted in multiplier instead.
      while (true) {
        try {
          numerator = multiplyNumerator(numerator, rhsNumerator);
        }
        catch (MiddlewareException e) {
            if (numerator > rhsNumerator) {
                numerator /= 10;
            }
            else {
                rhsNumerator /= 10;
            }

            if (divisor < 10 && rhsDivisor < 10) 
            {
                    multiplier *= 10;
                    continue;
            }

            if (divisor > rhsDivisor) 
            {
                    divisor /= 10;
                    continue;
            }

            rhsDivisor /= 10;
            continue;
        }
        break;
      }
  
      // Same retry for the divisor product; each overflow also takes a digit off one numerator
      // factor so the ratio is kept.
      while (true) {
        try {
          divisor = multiplyNumerator(divisor, rhsDivisor);
        }
        catch (MiddlewareException e) {
          if (numerator > rhsNumerator) 
          {
              numerator /= 10;
          }
          else 
          {
              rhsNumerator /= 10;
          }

          if (divisor < 10 && rhsDivisor < 10) 
          {
              multiplier *= 10;
              continue;
          }

          if (divisor > rhsDivisor) 
          {
              divisor /= 10;
              continue;
          }

          rhsDivisor /= 10;
          continue;
        }
        break;
      }

      // Digits were dropped with no divisor left to absorb them, so the result is stored as a
      // power-of-ten multiplier form. That only works while the multiplier is 10..10^9; a larger
      // one is out of range.
      if (multiplier > 1) {
        // Rounds the quotient to an integer; that integer times multiplier is the result, stored
        // in the matching X1E form.
        numerator = divideNumerator(numerator, divisor);
  
          try {
          // Only powers of ten from 10 to 10^9 have a multiplier denominator; anything larger is
          // reported as OUT_OF_RANGE.
          denominator = getDenominatorByMultiplier(multiplier);
          }
          catch (MiddlewareException e) {
              throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
      }
      else {
        // With no factor of ten lost, the product is reduced and then placed on the best
        // denominator, falling back to nine decimal places with rounding when the divisor matches
        // no table row.
        highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
        numerator /= highestCommonFactor;
        divisor /= highestCommonFactor;
        try {
          Denominator[] denominatorHolder = new Denominator[1];
          denominatorHolder[0] = denominator;
          numerator = scaleNumeratorToBestPrecision(numerator, divisor, isDecimalDenominator, denominatorHolder);
          denominator = denominatorHolder[0];
        }
        catch (MiddlewareException e) {
            e.printStackTrace();
        }
      }
    }
    else {
      // Exact mode: both products must fit, and scaleNumerator throws when the reduced divisor
      // divides no table divisor. Example: 0.1 × 1/8 gives 1/80, and 10000 / 80 = 125, so the
      // result is 125 in 4DP (0.0125). Any throw here happens before either field is written.
      numerator = multiplyNumerator(numerator, rhsNumerator);
      divisor = multiplyNumerator(divisor, rhsDivisor);
      highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
      numerator /= highestCommonFactor;
      divisor /= highestCommonFactor;
      Denominator[] tempDenominator = new Denominator[1];
      numerator = scaleNumerator(numerator, divisor, isDecimalDenominator, tempDenominator);
      denominator = tempDenominator[0];
    }
    
    this.numerator = numerator;
    this.denominator = denominator;
  }
  
  public void divide(/*IN*/ final UInt rhs) throws MiddlewareException {
    // The integer divisor is passed as a value over 1, always in inexact mode. CABINET stays
    // unchanged, and UNDEFINED throws.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    /* unsigned */
    long numerator = getScaledNumerator();
    long divisor = getDivisor();
    long rhsNumerator = rhs.getValue();
    long rhsDivisor = 1;
        
    divide(false, numerator, divisor, rhsNumerator, rhsDivisor);
  }
  
  public void divide(/*IN*/ final SInt rhs) throws MiddlewareException {
    // Same as the UInt overload, for a signed integer divisor.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    if (Denominator.DENOMINATOR_UNDEFINED == denominator) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    /* unsigned */
    long numerator = getScaledNumerator();
    long divisor = getDivisor();
    long rhsNumerator = rhs.getValue();
    long rhsDivisor = 1;
        
    divide(false, numerator, divisor, rhsNumerator, rhsDivisor);
  }
  
  public void divide(/*IN*/ final Rational rhs, boolean isExactCalculation) throws MiddlewareException {
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    // Dividing by CABINET or involving UNDEFINED is OUT_OF_RANGE.
    if ((Denominator.DENOMINATOR_UNDEFINED == denominator) || (Denominator.DENOMINATOR_UNDEFINED == rhs.denominator || Denominator.DENOMINATOR_CABINET == rhs.denominator)) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }    

    // A CABINET value absorbs the division and stays unchanged.
    if (Denominator.DENOMINATOR_CABINET == denominator) {
      return;
    }
    
    /* unsigned */
    long numerator = getScaledNumerator();
    long divisor = getDivisor();
    long rhsNumerator = rhs.getScaledNumerator();
    long rhsDivisor = rhs.getDivisor();
        
    divide(isExactCalculation, numerator, divisor, rhsNumerator, rhsDivisor);
  }

  private void divide(boolean isExactCalculation, long numerator,  long divisor, long rhsNumerator, long rhsDivisor) throws MiddlewareException {
    // The quotient is (numerator × rhsDivisor) / (divisor × rhsNumerator); the decimal-only flag
    // is set by the same rule as in multiply.
    boolean isDecimalDenominator = ( ( (1 == divisor) && (1 == rhsDivisor) ) ||
                                     ( 0 == (divisor % 10) ) ||
                                     ( 0 == (rhsDivisor % 10) ) );
    
    /* unsigned */
    long highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
    numerator /= highestCommonFactor;
    divisor /= highestCommonFactor;
    
    highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(rhsNumerator), getAbsoluteValue(rhsDivisor));
    rhsNumerator /= highestCommonFactor;
    rhsDivisor /= highestCommonFactor;
    
    /* signed */
    long signedRhsDivisor = (rhsNumerator >= 0 ? rhsDivisor : -rhsDivisor);
    /* unsigned */
    long unsignedRhsNumerator = getAbsoluteValue(rhsNumerator);
    
    // The right-hand sign moves onto signedRhsDivisor, so the result's divisor, built from
    // unsignedRhsNumerator, stays non-negative. Example: 1.5 ÷ -0.5 reduces to 3/2 and -1/2,
    // giving -6 over 2, then -3 in WHOLE. A zero right-hand side leaves the divisor 0, which the
    // denominator lookup rejects with OUT_OF_RANGE.
    Denominator denominator = null;

    if (!isExactCalculation) {
      /* unsigned */
      long multiplier = 1;
      
      // Same retry as in multiply: an overflow drops a digit from the larger numerator factor and
      // from the larger divisor-side factor, or counts a factor of ten in multiplier when both are
      // single digits.
      while (true) {
        try {
          numerator = multiplyNumerator(numerator, signedRhsDivisor);
        }
        catch (MiddlewareException e) {
          if (numerator > signedRhsDivisor) {
            numerator /= 10;
          }
          else {
            signedRhsDivisor /= 10;
          }

          if (divisor < 10 && unsignedRhsNumerator < 10)  {
            multiplier *= 10;
            continue;
          }

          if (divisor > unsignedRhsNumerator) {
            divisor /= 10;
            continue;
          }

          unsignedRhsNumerator /= 10;
          continue;
        }
        break;
      }
  
      while (true) {
        try {
          divisor = multiplyNumerator(divisor, unsignedRhsNumerator);
        }
        catch (MiddlewareException e) {
          // The product is already in numerator, so it gives up the digit that the divisor side
          // drops below.
          numerator /= 10;
          
          if (divisor < 10 && unsignedRhsNumerator < 10)  {
            multiplier *= 10;
            continue;
          }

          if (divisor > unsignedRhsNumerator) {
            divisor /= 10;
            continue;
          }

          unsignedRhsNumerator /= 10;
          continue;
        }
        break;
      }

      if (multiplier > 1) {
        // Rounds to an integer scaled by multiplier. A multiplier above 10^9 matches no row and
        // throws INVALID_PARAMETER.
        numerator = divideNumerator(numerator, divisor);
        denominator = getDenominatorByMultiplier(multiplier);
      }
      else {
        highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
        numerator /= highestCommonFactor;
        divisor /= highestCommonFactor;
        Denominator[] denominatorTemp = new Denominator[1];
        denominatorTemp[0] = denominator;
        // Example: 1 ÷ 3 has no decimal row divisible by 3, so the fallback gives 1000000000 / 3,
        // rounded to 333333333 in 9DP (0.333333333).
        numerator = scaleNumeratorToBestPrecision(numerator, divisor, isDecimalDenominator, denominatorTemp);
        denominator = denominatorTemp[0];
      }
    }
    else {
      // Exact mode: the divisor must land on a table row, so 1 ÷ 3 throws INVALID_PARAMETER here.
      numerator = multiplyNumerator(numerator, signedRhsDivisor);
      divisor = multiplyNumerator(divisor, unsignedRhsNumerator);
      highestCommonFactor = getHighestCommonFactor(getAbsoluteValue(numerator), getAbsoluteValue(divisor));
      numerator /= highestCommonFactor;
      divisor /= highestCommonFactor;
      Denominator[] tempDenominator = new Denominator[1];
      numerator = scaleNumerator(numerator, divisor, isDecimalDenominator, tempDenominator);
      denominator = tempDenominator[0];
    }
    
    this.numerator = numerator;
    this.denominator = denominator;
  }
    
  public void divide(/*IN*/ final Rational rhs) throws MiddlewareException {
    // Defaults to exact mode.
    divide(rhs, true);
  }
  
  /* unsigned */
  long scaleNumeratorToBestPrecision(long numerator, long divisor, boolean shouldOnlyReturnDecimalDenominator, Denominator[] denominator) throws MiddlewareException  {
    // First tries an exact table denominator, or the smallest power of ten it divides. If that
    // fails or overflows, it falls back to nine decimal places; if even that overflows, it builds
    // the integer and fractional parts separately at as many places as fit. The one-element array
    // carries the chosen denominator out.
    try {
      denominator[0] = getDenominatorByDivisorOrMultiple(divisor, shouldOnlyReturnDecimalDenominator, denominator[0]);
      // Scales by table divisor / divisor: 3 over 4 placed in 2DP becomes 3 × 25 = 75.
      numerator = multiplyNumerator(numerator, denominatorTypeList[denominator[0].getId()].getDivisor() / divisor);
    }
    catch (MiddlewareException e) {
      // A zero divisor, from a division by zero, has no value at any precision.
      if (0 == divisor) {
        throw e;
      }
      DenominatorType denominatorType9Dp = denominatorTypeList[Denominator.DENOMINATOR_9DP.getId()];
      
      try {
        // Nine-place fallback: 1 over 3 becomes 1000000000 / 3, rounded to 333333333.
        numerator = multiplyNumerator(numerator, denominatorType9Dp.getDivisor());

        try {
          numerator = divideNumerator(numerator, divisor);
        }
        catch (MiddlewareException e2) {
          e2.printStackTrace();
        }
        
        denominator[0] = Denominator.DENOMINATOR_9DP;        
      }
      catch (MiddlewareException e3) {  
        /* unsigned */
        long fraction = numerator % divisor;
        // Splits the value into an integer quotient and a remainder so each part can be scaled
        // without overflowing.
        numerator /= divisor;
        
        /* unsigned */
        int nDecimalPlaces = denominatorType9Dp.getDecimalPlaces();
        
        /* unsigned */
        long tempMultiplier = denominatorType9Dp.getDivisor();
        
        /* unsigned */
        long adjustedDivisor = divisor;
        
        // Finds the most places, at most 9, for which the remainder × 10^k still fits.
        while (nDecimalPlaces > 0) {
          try {
            fraction = multiplyNumerator(fraction, tempMultiplier);
          }
          catch (MiddlewareException e1) {
            --nDecimalPlaces;
            tempMultiplier /= 10;
            continue;
          }
          break;
        }
        
        // Taking a factor of ten off the divisor gains one more place without enlarging the
        // fraction, since fraction / (d / 10) equals fraction × 10 / d; tempMultiplier keeps the
        // total scale for the integer part.
        while (nDecimalPlaces < denominatorType9Dp.getDecimalPlaces() && adjustedDivisor >= 10) {
          adjustedDivisor /= 10;
          tempMultiplier *= 10;
          ++nDecimalPlaces;
        }
        
        // Rounds the scaled remainder to the fractional digits.
        fraction = divideNumerator(fraction, adjustedDivisor);
        
        // Shifts the integer part left by the same places, giving up a place (and a fractional
        // digit) each time that overflows.
        while (nDecimalPlaces > 0) {
          try {
            numerator = multiplyNumerator(numerator, tempMultiplier);
          }
          catch (MiddlewareException e1) {
            --nDecimalPlaces;
            fraction /= 10;
            tempMultiplier /= 10;
            continue;
          }
          break;
        }
  
        // Adds the fractional digits, again dropping one place from both parts on overflow.
        while (nDecimalPlaces > 0) {
          try {
            numerator = incrementNumerator(numerator, fraction);
          }
          catch (MiddlewareException e1) {
            --nDecimalPlaces;
            fraction /= 10;
            numerator /= 10;
            continue;
          }
          break;
        }
  
        try {
          // Maps the surviving place count to nDP, or to WHOLE for zero places.
          denominator[0] = getDenominatorByDecimalPlaces(nDecimalPlaces);
        }
        catch (MiddlewareException e1) {
            //ignore
        }
      }
      
      // Fallback results are trimmed. Example: 500000000 in 9DP becomes 5 in 1DP, and 2 in QUARTER
      // becomes 1 in HALF. Ids within each family are consecutive, so stepping the id down by the
      // number of removed factors names the coarser denominator. Removing every factor down to 1
      // gives WHOLE, so a zero numerator always ends as WHOLE.
      DenominatorType denominatorType = denominatorTypeList[denominator[0].getId()];
      if (denominatorType.isDivisor()) {
        /* unsigned */
        long factor = (denominatorType.isDivisorBinary() ? 2 : 10);
        /* unsigned */
        long iterations = 0;
        
        divisor = denominatorType.getDivisor();
        while (divisor > 1 && 0 == (numerator % factor)) {
          numerator /= factor;
          divisor /= factor;
          ++iterations;
        }
        
        if (0 != iterations) {
          denominator[0] = (divisor > 1 ? cachedDenominator[(int)(denominator[0].getId() - iterations)] : Denominator.DENOMINATOR_WHOLE);
        }
      }
    }  
    return numerator;
  }

  private Denominator getDenominatorByDecimalPlaces(int nDecimalPlaces) throws MiddlewareException
  {
    // 0 places gives WHOLE and 1 to 9 places give 1DP to 9DP by id; more than 9 is
    // INVALID_PARAMETER.
    DenominatorType denominatorType9Dp = denominatorTypeList[Denominator.DENOMINATOR_9DP.getId()];
    
    if (nDecimalPlaces > denominatorType9Dp.getDecimalPlaces()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }

    return cachedDenominator[0 != nDecimalPlaces ? Denominator.DENOMINATOR_1DP.getId() + nDecimalPlaces - 1 : Denominator.DENOMINATOR_WHOLE.getId()];
  }
  
  private long incrementNumerator(long numerator, long increment) throws MiddlewareException {
    // Overflow is possible only when both operands share a sign. The bound is adjusted by the
    // increment so the test cannot overflow: MAX_NUMERATOR + 1 fails because MAX_NUMERATOR >
    // MAX_NUMERATOR - 1.
    if (0 != increment) {
      if (numerator > 0) {
        if (increment > 0) {
          if (numerator > MAX_NUMERATOR - increment) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        }
      }
      else if (numerator < 0) {
        if (increment < 0) {
          if (numerator < MIN_NUMERATOR - increment) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        }
      }
      
      numerator += increment;
    }
    return numerator;
  }
  
  private Denominator getDenominatorByMultiplier(/* unsigned */ long multiplier) throws MiddlewareException  {
    // A multiplier of 1 gives WHOLE, and 10 to 10^9 give X1E1 to X1E9. The match is also written
    // to this instance's denominator field before being returned; multiply and divide store their
    // own result into that field afterwards.
    if (0 == multiplier) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }
    
    for (int iDenominator=0; iDenominator < Denominator.NUMBER_OF_DENOMINATORS.getId(); ++iDenominator) {
      DenominatorType denominatorType = denominatorTypeList[iDenominator];
      if ( denominatorType.isMultiplier() && denominatorType.getMultiplier() == multiplier ) {
        denominator = cachedDenominator[iDenominator];
        return denominator;
      }
    }

    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
  }

  /* unsigned */
  private long scaleNumerator(long numerator, long divisor, boolean shouldOnlyReturnDecimalDenominator, Denominator[] denominator) throws MiddlewareException  {
    // Exact placement: finds the denominator and scales by its divisor / divisor, throwing on
    // overflow or when nothing fits. Example: 1 over 80, decimal only, gives 4DP and 1 × 125.
    denominator[0] = getDenominatorByDivisorOrMultiple(divisor, shouldOnlyReturnDecimalDenominator, denominator[0]);
    return multiplyNumerator(numerator, denominatorTypeList[denominator[0].getId()].getDivisor() / divisor);
  }
  
  private Denominator getDenominatorByDivisorOrMultiple(/* unsigned */ long divisor, boolean shouldOnlyReturnDecimalDenominator, Denominator denominator) throws MiddlewareException  {
    // A zero divisor, which arises from division by zero, is OUT_OF_RANGE.
    if (0 == divisor) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
    }

    boolean isMultipleFound = false;
    DenominatorType denominatorType = denominatorTypeList[Denominator.DENOMINATOR_WHOLE.getId()];
    
    // Ids 0 to 9 are WHOLE and 1DP to 9DP with ascending divisors. An exact match returns at once;
    // otherwise the first row divisible by divisor is the smallest usable power of ten: 20 gives
    // 2DP, and 8 gives 3DP.
    for (int iDenominator = Denominator.DENOMINATOR_WHOLE.getId(); iDenominator < Denominator.DENOMINATOR_9DP.getId() + 1; ++iDenominator) {
      denominatorType = denominatorTypeList[iDenominator];
      if (denominatorType.getDivisor() == divisor) {
        denominator =  cachedDenominator[iDenominator];
        return denominator;
      }
      
      if (!isMultipleFound && (0 == (denominatorType.getDivisor() % divisor))) {
        denominator = cachedDenominator[iDenominator];
        isMultipleFound = true;
      }
    }
  
    // When binary results are allowed, an exact power-of-two match (ids 19 to 27) wins over a
    // decimal multiple: 4 gives QUARTER instead of 2DP.
    if (!shouldOnlyReturnDecimalDenominator) {
      denominatorType = denominatorTypeList[Denominator.DENOMINATOR_HALF.getId()];

      for (int iDenominator = Denominator.DENOMINATOR_HALF.getId(); iDenominator < Denominator.DENOMINATOR_512TH.getId() + 1; ++iDenominator) {
        denominatorType = denominatorTypeList[iDenominator];
        if (denominatorType.getDivisor() == divisor) {
          denominator = cachedDenominator[iDenominator];
          return denominator;
        }
      }
    }
      
    if (isMultipleFound) {
      return denominator;
    }

    // No exact match and no decimal multiple, as for 3, is INVALID_PARAMETER.
    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
  }
  
  public void add(/*IN*/ final Rational rhs, boolean isExactCalculation) throws MiddlewareException {
    // Exact or inexact addition of another Rational.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.numerator;

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = rhs.denominator;
    
    add(isExactCalculation, numerator, rhsNumerator, denominator, rhsDenominator);
  }
  
  public void add(/*IN*/ final UInt rhs) throws MiddlewareException {
    // The integer operand is added as a WHOLE value in inexact mode.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.getValue();

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = Denominator.DENOMINATOR_WHOLE;
    
    add(false, numerator, rhsNumerator, denominator, rhsDenominator);
  }
  
  public void add(/*IN*/ final SInt rhs) throws MiddlewareException {
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.getValue();

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = Denominator.DENOMINATOR_WHOLE;
    
    add(false, numerator, rhsNumerator, denominator, rhsDenominator);
  }
  
  private void add(boolean isExactCalculation, long numerator, long rhsNumerator, Denominator denominator, Denominator rhsDenominator) throws MiddlewareException {  
    // The unrounded operands are kept so the overflow fallback can rescale from them instead of
    // from already-rounded values.
    final long originalNumerator = numerator, originalRhsNumerator = rhsNumerator;
    final Denominator originalDenominator = denominator;
    if (denominator != rhsDenominator) {   
      // Both operands move to the finer denominator. Example: 0.5 (5 in 1DP) + 1/8 (1 in 8TH) uses
      // 3DP, giving 500 + 125 = 625, that is 0.625.
      Denominator lowestCommonDenominator = getLowestCommonDenominator(denominator, rhsDenominator);
      
      if (isExactCalculation) {     
        // Exact scaling throws on overflow or when either side is UNDEFINED.
        numerator = scaleNumerator(numerator, denominator, lowestCommonDenominator);
        denominator = lowestCommonDenominator;
                
        rhsNumerator = scaleNumerator(rhsNumerator, rhsDenominator, lowestCommonDenominator);
      }
      else {                   
        Denominator[] lowestCommonDenominatorHolder = new Denominator[1]; 
        lowestCommonDenominatorHolder[0] = lowestCommonDenominator;
        // Inexact scaling may settle on a coarser target than requested. The right-hand side is
        // then scaled to that target, possibly moving coarser still.
        numerator = scaleNumeratorToBestPrecision(numerator, denominator, lowestCommonDenominatorHolder);
        lowestCommonDenominator = lowestCommonDenominatorHolder[0];
        denominator = lowestCommonDenominator;
        
        lowestCommonDenominatorHolder[0] = lowestCommonDenominator;
        rhsNumerator = scaleNumeratorToBestPrecision(rhsNumerator, rhsDenominator, lowestCommonDenominatorHolder);
        lowestCommonDenominator = lowestCommonDenominatorHolder[0];
        
        // If the right-hand side forced a coarser target, the left-hand side is rescaled to match
        // it.
        if (denominator != lowestCommonDenominator) {        
          numerator = scaleNumerator(numerator, denominator, lowestCommonDenominator);
          denominator = lowestCommonDenominator;
        }
      }
    }
    
    try {
      numerator = incrementNumerator(numerator, rhsNumerator);
    }
    catch (MiddlewareException e) {
      if (isExactCalculation) {
        // Exact mode rethrows the overflow with the same status code.
        throw new MiddlewareException(e.getStatusCode());
      }

      Denominator lowerDenominator = denominator;
      while (true) {
        // Retries at ever coarser denominators, starting from the original operands, until the sum
        // fits; stepping past X1E9 throws. Example: MAX_NUMERATOR + 1 in WHOLE moves to X1E1 as
        // 922337203685477581 + 0, with the 0.1 rounding to 0.
        lowerDenominator = getLowerDenominator(lowerDenominator);
        numerator = scaleNumerator(originalNumerator, originalDenominator, lowerDenominator);
        rhsNumerator = scaleNumerator(originalRhsNumerator, rhsDenominator, lowerDenominator);
  
        try {
          numerator = incrementNumerator(numerator, rhsNumerator);
        }
        catch (MiddlewareException e1) {
          continue;
        }
        break;
      }
      
      denominator = lowerDenominator;
    }
    
    // Divisor results drop paired trailing factors: 25 + 25 in 2DP gives 50, stored as 5 in 1DP.
    // Multiplier forms are left as they are.
    DenominatorType denominatorType = denominatorTypeList[denominator.getId()];
    if (denominatorType.isDivisor()) {
      /* unsigned */
      long factor = (denominatorType.isDivisorBinary() ? 2 : 10);
      /* unsigned */
      long iterations = 0;
      
      /* unsigned */
      long divisor = denominatorType.getDivisor();
      while (divisor > 1 && 0 == (numerator % factor)) {
        numerator /= factor;
        divisor /= factor;
        ++iterations;
      }
      
      if (0 != iterations) {
        denominator = (divisor > 1 ? cachedDenominator[(int)(denominator.getId() - iterations)] : Denominator.DENOMINATOR_WHOLE);
      }         
    }
    
    this.numerator = numerator;
    this.denominator = denominator;
  }
  
  /* unsigned */
  private long scaleNumeratorToBestPrecision(/* unsigned */ long numerator, Denominator sourceDenominator, Denominator[] targetDenominator) throws MiddlewareException {  
    // Steps the target coarser through getLowerDenominator until scaling succeeds, and returns the
    // target it used in the array. Running out after X1E9 throws OUT_OF_RANGE.
    while (true) {
      try {
        /* unsigned */
        numerator = scaleNumerator(numerator, sourceDenominator, targetDenominator[0]);
      }
      catch (MiddlewareException e) {
        targetDenominator[0] = getLowerDenominator(targetDenominator[0]);
        continue;
      }
      break;
    }
    return numerator;
  }
  
  /**
   * Returns the next coarser denominator of the same family: a divisor steps one id down, a
   * multiplier one id up. 1DP and HALF step to WHOLE, WHOLE steps to X1E1, and X1E9 has none.
   */
  private Denominator getLowerDenominator(Denominator denominator) throws MiddlewareException {
    DenominatorType denominatorType = denominatorTypeList[denominator.getId()];

    if (!denominatorType.isMultiplier()) {
      denominator = ( Denominator.DENOMINATOR_1DP == denominator || Denominator.DENOMINATOR_HALF == denominator ?
          Denominator.DENOMINATOR_WHOLE : cachedDenominator[denominator.getId() - 1] );    
    }
    else {
      if (Denominator.DENOMINATOR_X1E9 == denominator) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
      }
      denominator = ( Denominator.DENOMINATOR_WHOLE != denominator ?
                          cachedDenominator[denominator.getId() + 1] : Denominator.DENOMINATOR_X1E1 );
    }

    return denominator;
  }
  
  private Denominator getLowestCommonDenominator(Denominator firstDenominator, Denominator secondDenominator) {  
  // Picks the finer of two denominators. UNDEFINED and CABINET give way to the other side. Between
  // two multiplier forms (WHOLE included), the smaller multiplier wins, and any divisor form beats
  // a multiplier form. Within one divisor family, the larger divisor wins.
  if (firstDenominator == secondDenominator) {
      return firstDenominator;
  }
  
    if (Denominator.DENOMINATOR_UNDEFINED == firstDenominator) {
        return secondDenominator;
    }

    if (Denominator.DENOMINATOR_UNDEFINED == secondDenominator) {
        return firstDenominator;
    }

    if (Denominator.DENOMINATOR_CABINET == firstDenominator) {
        return secondDenominator;
    }

    if (Denominator.DENOMINATOR_CABINET == secondDenominator) {
        return firstDenominator;
    }

    DenominatorType firstDenominatorType = denominatorTypeList[firstDenominator.getId()];
    DenominatorType secondDenominatorType = denominatorTypeList[secondDenominator.getId()];
  
    if (firstDenominatorType.isMultiplier()) {
        if (secondDenominatorType.isMultiplier()) {
            return (firstDenominatorType.getMultiplier() <= secondDenominatorType.getMultiplier() ? firstDenominator : secondDenominator);
        }
        else {
            return secondDenominator;
        }
    }

    if (secondDenominatorType.isMultiplier()) {
        return firstDenominator;
    }

    if (firstDenominatorType.isDivisorDecimal()) {
        if (secondDenominatorType.isDivisorDecimal()) {
            return (firstDenominatorType.getDivisor () >= secondDenominatorType.getDivisor() ? firstDenominator : secondDenominator);
        }
        else {
            // Decimal against binary: the decimal side wins if it has at least as many places as
            // the binary side's power of two. Otherwise the decimal denominator with that many
            // places is used, since 2^n divides 10^n. Example: 1DP and QUARTER give 2DP, where 1/4
            // is 25.
            if (firstDenominatorType.getDecimalPlaces() >= secondDenominatorType.getDecimalPlaces()) return firstDenominator;
            {
                Denominator denominator = null;
                
                try {
                    denominator = getDenominatorByDecimalPlaces(secondDenominatorType.getDecimalPlaces());
                }
                catch (MiddlewareException e) {
                    e.printStackTrace();
                }
                
                return denominator;
            }
        }
    }

    if (secondDenominatorType.isDivisorDecimal()) {
        // Mirror of the case above, with the decimal denominator second.
        if (secondDenominatorType.getDecimalPlaces() >= firstDenominatorType.getDecimalPlaces()) return secondDenominator;
        {
            Denominator denominator = null;
            
            try {
                denominator = getDenominatorByDecimalPlaces(firstDenominatorType.getDecimalPlaces());
            }
            catch (MiddlewareException e) {
                e.printStackTrace();
            }
            
            return denominator;
        }
    }

    // Both binary: the larger power of two.
    return (firstDenominatorType.getDivisor() >= secondDenominatorType.getDivisor() ? 
                firstDenominator : secondDenominator);
  }
  
  public void add(/*IN*/ final Rational rhs) throws MiddlewareException {
    add(rhs, true);
  }
  
  public void subtract(/*IN*/ final UInt rhs) throws MiddlewareException {
    // The integer operand is subtracted as a WHOLE value in inexact mode.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.getValue();

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = Denominator.DENOMINATOR_WHOLE;
    
    subtract(false, numerator, rhsNumerator, denominator, rhsDenominator);
  }
  
  public void subtract(/*IN*/ final SInt rhs) throws MiddlewareException {
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.getValue();

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = Denominator.DENOMINATOR_WHOLE;
    
    subtract(false, numerator, rhsNumerator, denominator, rhsDenominator);
  }
  
  public void subtract(/*IN*/ final Rational rhs, boolean isExactCalculation) throws MiddlewareException {
    // Exact or inexact subtraction of another Rational.
    if (!isInitialized() || !rhs.isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }
    
    /* unsigned */
    long numerator = this.numerator;
    long rhsNumerator = rhs.numerator;

    Denominator denominator = this.denominator;
    Denominator rhsDenominator = rhs.denominator;
    
    subtract(isExactCalculation, numerator, rhsNumerator, denominator, rhsDenominator);
  }

  private void subtract(boolean isExactCalculation, long numerator, long rhsNumerator, Denominator denominator, Denominator rhsDenominator) throws MiddlewareException {  
    // Same steps as add, using decrementNumerator: denominator alignment, coarsening on overflow
    // in inexact mode, then trimming. Example: 1.00 - 0.5 aligns on 2DP as 100 - 50 = 50, stored
    // as 5 in 1DP.
    final long originalNumerator = numerator, originalRhsNumerator = rhsNumerator;
    final Denominator originalDenominator = denominator;
    if (denominator != rhsDenominator) {   
      Denominator lowestCommonDenominator = getLowestCommonDenominator(denominator, rhsDenominator);
      
      if (isExactCalculation) {     
        numerator = scaleNumerator(numerator, denominator, lowestCommonDenominator);
        denominator = lowestCommonDenominator;
                
        rhsNumerator = scaleNumerator(rhsNumerator, rhsDenominator, lowestCommonDenominator);
      }
      else {                   
        Denominator[] lowestCommonDenominatorHolder = new Denominator[1]; 
        lowestCommonDenominatorHolder[0] = lowestCommonDenominator;
        numerator = scaleNumeratorToBestPrecision(numerator, denominator, lowestCommonDenominatorHolder);
        lowestCommonDenominator = lowestCommonDenominatorHolder[0];
        denominator = lowestCommonDenominator;
        
        lowestCommonDenominatorHolder[0] = lowestCommonDenominator;
        rhsNumerator = scaleNumeratorToBestPrecision(rhsNumerator, rhsDenominator, lowestCommonDenominatorHolder);
        lowestCommonDenominator = lowestCommonDenominatorHolder[0];
        
        if (denominator != lowestCommonDenominator) {        
          numerator = scaleNumerator(numerator, denominator, lowestCommonDenominator);
          denominator = lowestCommonDenominator;
        }
      }
    }
    
    try {
      numerator = decrementNumerator(numerator, rhsNumerator);
    }
    catch (MiddlewareException e) {
      if (isExactCalculation) {
        throw new MiddlewareException(e.getStatusCode());
      }

      Denominator lowerDenominator = denominator;
      while (true) {
        lowerDenominator = getLowerDenominator(lowerDenominator);
        numerator = scaleNumerator(originalNumerator, originalDenominator, lowerDenominator);
        rhsNumerator = scaleNumerator(originalRhsNumerator, rhsDenominator, lowerDenominator);
  
        try {
          numerator = decrementNumerator(numerator, rhsNumerator);
        }
        catch (MiddlewareException e1) {
          continue;
        }
        break;
      }
      
      denominator = lowerDenominator;
    }
    
    DenominatorType denominatorType = denominatorTypeList[denominator.getId()];
    if (denominatorType.isDivisor()) {
      /* unsigned */
      long factor = (denominatorType.isDivisorBinary() ? 2 : 10);
      /* unsigned */
      long iterations = 0;
      
      /* unsigned */
      long divisor = denominatorType.getDivisor();
      while (divisor > 1 && 0 == (numerator % factor)) {
        numerator /= factor;
        divisor /= factor;
        ++iterations;
      }
      
      if (0 != iterations) {
        denominator = (divisor > 1 ? cachedDenominator[(int)(denominator.getId() - iterations)] : Denominator.DENOMINATOR_WHOLE);
      }         
    }
    
    this.numerator = numerator;
    this.denominator = denominator;
  }
  
  private long decrementNumerator(long numerator, long decrement) throws MiddlewareException {
    // Overflow is possible only when the operands have opposite signs; the bound is adjusted by
    // the decrement so the test cannot overflow. Example: MAX_NUMERATOR minus -1 fails because
    // MAX_NUMERATOR > MAX_NUMERATOR - 1.
    if (0 != decrement) {
      if (numerator > 0) {
        if (decrement < 0) {
          if (numerator > MAX_NUMERATOR + decrement) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        }
      }
      else if (numerator < 0) {
        if (decrement > 0) {
          if (numerator < MIN_NUMERATOR + decrement) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
          }
        }
      }

      numerator -= decrement;
    }
    return numerator;
  }
    
  public void subtract(/*IN*/ final Rational rhs) throws MiddlewareException {
    // Defaults to exact mode.
    subtract(rhs, true);
  }

  public void compress() throws MiddlewareException {
    // Trims the stored value in place, updating the numerator field factor by factor. Example:
    // 1500000000 in 9DP becomes 15 in 1DP, and 8 in 8TH becomes 1 in WHOLE. Multiplier forms,
    // CABINET and UNDEFINED are left as they are.
    if (!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }

    DenominatorType denominatorType = denominatorTypeList[denominator.getId()];
    
    if (denominatorType.isDivisor()) {
      /* unsigned */
      long factor = (denominatorType.isDivisorBinary() ? 2 : 10);
      /* unsigned */
      long iterations = 0;
      
      /* unsigned */
      long divisor = denominatorType.getDivisor();
      while (divisor > 1 && 0 == (numerator % factor)) {
        numerator /= factor;
        divisor /= factor;
        ++iterations;
      }
      
      if (0 != iterations) {
        denominator = (divisor > 1 ? cachedDenominator[(int)(denominator.getId() - iterations)] : Denominator.DENOMINATOR_WHOLE);
      }         
    }
  }
}
