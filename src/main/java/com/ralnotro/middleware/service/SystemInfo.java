/*
 * Describes the host system and the middleware build, and moves that description to and from two
 * wire formats. The binary format writes a versioned block of processor, memory, OS and build
 * fields, then a second versioned block of system name, memory model, startup time and uptime;
 * deserialize reads the two blocks back in the same order. The generic format writes the same data
 * as two tagged field sets, Message2 then Message1, through MessageReference, and reads them back
 * through MessageStorage using each message's tag map. populate fills the fields from the local
 * JVM and host instead of from a message.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.DateTime;
import com.ralnotro.middleware.genericmessage.Field;
import com.ralnotro.middleware.genericmessage.FieldTraits;
import com.ralnotro.middleware.genericmessage.FieldType;
import com.ralnotro.middleware.genericmessage.MessageBase;
import com.ralnotro.middleware.genericmessage.MessageReference;
import com.ralnotro.middleware.genericmessage.MessageStorage;
import com.ralnotro.middleware.genericmessage.SequenceContentTypeHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInfo {
	/**
	 * Values stored in memoryModel; they are sent as a plain unsigned int in both formats.
	 */
	public static final int MEMORY_MODEL_SHARED  = 0;
	public static final int MEMORY_MODEL_PRIVATE = 1;

	public String   systemName;         // System name.
	public long     upTimeSeconds;      // How long the system has been running?
	public String   systemVersion;      // System version information.
	public String   computerName;       // Computer name on a network.
	public int      memoryModel;        // Memory model: \see MEMORY_MODEL_SHARED, MEMORY_MODEL_PRIVATE.
	public DateTime utcStartupDateTime; // When the system started in UTC?
	public String   middlewareVersion;  // Middleware version information.
	/**
	 * Packed by makeVersionValue; when an old first block lacks it, deserializeHelper derives it
	 * from the middlewareVersion string.
	 */
	public long     middlewareVersionValue; // binary version, see makeVersionValue
	public String   middlewareDate;     // Middleware build date.
	public String   boostVersion;       // Version of BOOST on which the system has been built.
	public long     numberOfProcessorThreads;  // How many logical cpus (ie. for Linux hyperthreaded cores with separate scheduler entities) available to the system?.
	public long     numberOfProcessorCores;    // How many physical cores available to the system?
	public long     numberOfProcessorPackages; // How many processor packages a.k.a sockets available to the system?
	public String   osName;             // name of OS.
	public String   schedulerInfo;      // scheduler info.
	/**
	 * Starts as an empty list, so populate can test isEmpty without a null check;
	 * deserializeGeneric replaces it with the decoded list.
	 */
	public List<String> processorInfoList = new ArrayList<String>(); // processor information.
	public long     l1CacheLineSize;    // L1 cache line size.
	public long     physicalMemory;     // Amount of physical memory.
	public long     freeMemory;         // Amount of free memory.
	public long     windowsDpcProcessorAffinityMask; // Windows only, Deferred Procedure Call processor affinity mask
	public PlatformType platformType;   // Process platform (OS) type

	/**
	 * Version byte of the second binary block (system name, memory model, startup time, uptime);
	 * deserialize rejects values above currentVersion1.
	 */
	private short version1;
	/**
	 * Not final, so assigning it changes both the version every instance writes and the highest
	 * one deserialize accepts.
	 */
	public static short currentVersion1 = 1;

	/**
	 * Version byte of the first binary block; reading accepts up to 3 even though writing uses
	 * currentVersion2.
	 */
	private short version2;
	/**
	 * Also not final; it only sets the written version, because the read limit in
	 * deserializeHelper is the literal 3.
	 */
	public static short currentVersion2 = 2;

    /**
     * Stamps the startup time with the current UTC time; if creating it throws, the exception is
     * dropped and the field stays null.
     */
    public SystemInfo() {
    	try {
    		this.utcStartupDateTime = DateTime.createUtcDateTime();
    	} catch (MiddlewareException e) {
    		// ignore
    	}

    	version1 = currentVersion1;
    	version2 = currentVersion2;
    }

	public static long  makeVersionValue(long major, long minor, long build, long rest) {
		return (major << 24) | (minor << 16) | (build << 8)  | rest;
	}

	/**
	 * Reads the Message2 set first and the Message1 set second, the order serializeGeneric writes
	 * them in.
	 */
	public void deserializeGeneric(MessageValidator messageValidator) throws MiddlewareException {
		this.deserializeGenericHelper(messageValidator);

		MessageStorage messageStorage = new MessageStorage();

		// The Message1 tag map tells the storage which type to decode for each incoming tag.
		messageStorage.deserialize(messageValidator, Message1.fieldsMap);

		this.systemName = messageStorage.<String>get(Message1.systemName);
		this.systemVersion = messageStorage.<String>get(Message1.systemVersion);
		// The INT32 field arrives as a Long and is narrowed to int.
		this.memoryModel = messageStorage.<Long>get(Message1.memoryModel).intValue();
		this.utcStartupDateTime = messageStorage.<DateTime>get(Message1.utcStartupDateTime);
		this.upTimeSeconds = messageStorage.<Long>get(Message1.upTimeSeconds);
	}
	
	/**
	 * Tags 1 to 5 name this message's fields; the static block registers each one in fieldsMap,
	 * which deserialization uses to decode incoming tags. Tags are scoped to one message, so
	 * Message2 reuses the same numbers.
	 */
	static class Message1 extends MessageBase {
		public static Map<Short, Field> fieldsMap = new HashMap<Short, Field>();

		static Field systemName = new Field<String>((short)1, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field systemVersion = new Field<String>((short)2, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field memoryModel = new Field<Long>((short)3, FieldType.INT32, FieldTraits.MandatoryTraits);
		static Field utcStartupDateTime = new Field<DateTime>((short)4, FieldType.DATE_TIME, FieldTraits.MandatoryTraits);
		static Field upTimeSeconds = new Field<Long>((short)5, FieldType.UINT32, FieldTraits.MandatoryTraits);

		static {
			addField(fieldsMap, systemName);
			addField(fieldsMap, systemVersion);
			addField(fieldsMap, memoryModel);
			addField(fieldsMap, utcStartupDateTime);
			addField(fieldsMap, upTimeSeconds);
		}
	}
	
	static class Message2 extends MessageBase {
		public static Map<Short, Field> fieldsMap = new HashMap<Short, Field>();

		static Field numberOfProcessorThreads = new Field<Long>((short)1, FieldType.UINT32, FieldTraits.MandatoryTraits);
		static Field numberOfProcessorCores = new Field<Long>((short)2, FieldType.UINT32, FieldTraits.MandatoryTraits);
		static Field numberOfProcessorPackages = new Field<Long>((short)3, FieldType.UINT32, FieldTraits.MandatoryTraits);
		/**
		 * Encoded as a sequence whose elements are strings.
		 */
		static Field processorInfoList = new Field<List<String>>((short)4, new SequenceContentTypeHelper(FieldType.STRING), FieldTraits.MandatoryTraits);
		static Field l1CacheLineSize = new Field<Long>((short)5, FieldType.UINT32, FieldTraits.MandatoryTraits);
		static Field physicalMemory = new Field<Long>((short)6, FieldType.UINT64, FieldTraits.MandatoryTraits);
		static Field freeMemory = new Field<Long>((short)7, FieldType.UINT64, FieldTraits.MandatoryTraits);
		static Field osName = new Field<String>((short)8, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field schedulerInfo = new Field<String>((short)9, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field computerName = new Field<String>((short)10, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field windowsDpcProcessorAffinityMask = new Field<Long>((short)11, FieldType.UINT32, FieldTraits.MandatoryTraits);
		/**
		 * Carries the numeric id of the PlatformType rather than the enum itself.
		 */
		static Field platformType = new Field<Long>((short)12, FieldType.INT32, FieldTraits.MandatoryTraits);
		static Field middlewareVersionValue = new Field<Long>((short)13, FieldType.UINT32, FieldTraits.MandatoryTraits);
		static Field middlewareVersion = new Field<String>((short)14, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field middlewareDate = new Field<String>((short)15, FieldType.STRING, FieldTraits.MandatoryTraits);
		static Field boostVersion = new Field<String>((short)16, FieldType.STRING, FieldTraits.MandatoryTraits);

		static {
			addField(fieldsMap, numberOfProcessorThreads);
			addField(fieldsMap, numberOfProcessorCores);
			addField(fieldsMap, numberOfProcessorPackages);
			addField(fieldsMap, processorInfoList);
			addField(fieldsMap, l1CacheLineSize);
			addField(fieldsMap, physicalMemory);
			addField(fieldsMap, freeMemory);
			addField(fieldsMap, osName);
			addField(fieldsMap, schedulerInfo);
			addField(fieldsMap, computerName);
			addField(fieldsMap, windowsDpcProcessorAffinityMask);
			addField(fieldsMap, platformType);
			addField(fieldsMap, middlewareVersionValue);
			addField(fieldsMap, middlewareVersion);
			addField(fieldsMap, middlewareDate);
			addField(fieldsMap, boostVersion);
		}
	}

	/**
	 * Decodes the Message2 set and copies every field into this object; it runs before the
	 * Message1 set is read.
	 */
	private void deserializeGenericHelper(MessageValidator messageValidator) throws MiddlewareException {
		MessageStorage messageStorage = new MessageStorage();
		
        messageStorage.deserialize(messageValidator, Message2.fieldsMap);
		
		this.numberOfProcessorThreads = messageStorage.<Long>get(Message2.numberOfProcessorThreads);
		this.numberOfProcessorCores = messageStorage.<Long>get(Message2.numberOfProcessorCores);
		this.numberOfProcessorPackages = messageStorage.<Long>get(Message2.numberOfProcessorPackages);
		this.processorInfoList = messageStorage.<List<String>>get(Message2.processorInfoList);
		this.l1CacheLineSize = messageStorage.<Long>get(Message2.l1CacheLineSize);
		this.physicalMemory = messageStorage.<Long>get(Message2.physicalMemory);
		this.freeMemory = messageStorage.<Long>get(Message2.freeMemory);
		this.osName = messageStorage.<String>get(Message2.osName);
		this.schedulerInfo = messageStorage.<String>get(Message2.schedulerInfo);
		this.computerName = messageStorage.<String>get(Message2.computerName);

		this.windowsDpcProcessorAffinityMask = messageStorage.<Long>get(Message2.windowsDpcProcessorAffinityMask);
		// The numeric id is mapped back to the enum with PlatformType.fromId.
		this.platformType = PlatformType.fromId(messageStorage.<Long>get(Message2.platformType).intValue());
		this.middlewareVersionValue = messageStorage.<Long>get(Message2.middlewareVersionValue);

		this.middlewareVersion = messageStorage.<String>get(Message2.middlewareVersion);
		this.middlewareDate = messageStorage.<String>get(Message2.middlewareDate);
		this.boostVersion = messageStorage.<String>get(Message2.boostVersion);
	}

	/**
	 * The first block is read by deserializeHelper, then this block's version byte; a byte above
	 * currentVersion1 aborts with STATUS_CODE_INVALID_VERSION before any of this block's fields
	 * are read.
	 */
	public void deserialize(final MessageValidator messageValidator) throws MiddlewareException {
		this.deserializeHelper(messageValidator);

		this.version1 = messageValidator.validateUnsignedBinaryIntegralByte();
		if (this.version1 > SystemInfo.currentVersion1) throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);

		this.systemName =  messageValidator.validateString();

		// The little-endian unsigned int is cast down to int for the field.
		this.memoryModel =  (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

		// Decodes into the existing DateTime object, so utcStartupDateTime must be non-null here.
		this.utcStartupDateTime.deserializeLengthAndBody(messageValidator);

		this.upTimeSeconds = messageValidator.validateUnsignedBinaryIntegralLong(MessageHandler.Endian.ENDIAN_LITTLE);
	}

	/**
	 * Accepts first-block versions 0 to 3; fields up to boostVersion are read for every version,
	 * and later ones depend on the version byte.
	 */
	private void deserializeHelper(MessageValidator messageValidator) throws MiddlewareException {
		this.version2 = messageValidator.validateUnsignedBinaryIntegralByte();
		if (this.version2 > 3) throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);

		numberOfProcessorThreads = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

		numberOfProcessorCores = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

		ProcessorInfoListSerializer.deserialize(messageValidator, processorInfoList, true);

		physicalMemory = messageValidator.validateUnsignedBinaryIntegralLong(MessageHandler.Endian.ENDIAN_LITTLE);

		freeMemory = messageValidator.validateUnsignedBinaryIntegralLong(MessageHandler.Endian.ENDIAN_LITTLE);

		osName = messageValidator.validateString();

		schedulerInfo =  messageValidator.validateString();

		computerName =  messageValidator.validateString();

		middlewareVersion = messageValidator.validateString();

		middlewareDate = messageValidator.validateString();

		boostVersion = messageValidator.validateString();

		// Version 2 and later carry the DPC affinity mask, the platform id and the packed
		// middleware version, in that order.
		if (this.version2 >= 2) {
			windowsDpcProcessorAffinityMask = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

			platformType = PlatformType.fromId((int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE));

			middlewareVersionValue = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			// Older blocks lack these fields, so the mask becomes 0 and the platform unknown.
			windowsDpcProcessorAffinityMask = 0;
			platformType = PlatformType.PLATFORM_TYPE_UNKNOWN;

			// calculate alternative numeric version using string one
			String [] tokens = middlewareVersion.split("\\.");
			if (tokens.length == 4) {
				try {
					middlewareVersionValue = SystemInfo.makeVersionValue(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
				} catch (Exception e) {
					middlewareVersionValue = SystemInfo.makeVersionValue(0, 0, 0, 0);
				}
			} else {
				middlewareVersionValue = SystemInfo.makeVersionValue(0, 0, 0, 0);
			}
		}

		// Only version 3 sends a package count. Otherwise cores fall back to threads when zero,
		// and packages are set to cores; for example threads 8 and cores 0 give cores 8 and
		// packages 8.
		if (this.version2 >= 3) {
			numberOfProcessorPackages = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			if (0 == numberOfProcessorCores) {
				numberOfProcessorCores = numberOfProcessorThreads;
			}
			numberOfProcessorPackages = numberOfProcessorCores;
		}
	}

	/**
	 * Writes the first block at currentVersion2, then the second at currentVersion1, the order
	 * deserialize reads them. With currentVersion2 at 2 the package count is not written, so a
	 * reader derives it from the core count.
	 */
	public void serialize(final MessageBuilder messageBuilder) throws MiddlewareException {
		this.serializeHelper(messageBuilder, currentVersion2);
		this.serialize(messageBuilder, currentVersion1);
	}

	/**
	 * Writes the Message2 set before the Message1 set, matching the order deserializeGeneric
	 * reads.
	 */
	public void serializeGeneric(final MessageBuilder messageBuilder) throws MiddlewareException {
		this.serializeGenericHelper(messageBuilder);

		MessageReference.serialize(messageBuilder,
				new Field.Reference<String>(Message1.systemName, systemName),
				new Field.Reference<String>(Message1.systemVersion, systemVersion),
				new Field.Reference<Long>(Message1.memoryModel, (long)memoryModel),
				new Field.Reference<DateTime>(Message1.utcStartupDateTime, utcStartupDateTime),
				new Field.Reference<Long>(Message1.upTimeSeconds, upTimeSeconds)
				);
	}

	/**
	 * platformType must be set, since its id is taken here; populate or either deserializer sets
	 * it, but the constructor does not.
	 */
	private void serializeGenericHelper(MessageBuilder messageBuilder) throws MiddlewareException {

		MessageReference.serialize(messageBuilder,
				new Field.Reference<Long>(Message2.numberOfProcessorThreads, numberOfProcessorThreads),
				new Field.Reference<Long>(Message2.numberOfProcessorCores, numberOfProcessorCores),
				new Field.Reference<Long>(Message2.numberOfProcessorPackages, numberOfProcessorPackages),
				new Field.Reference<List<String>>(Message2.processorInfoList, processorInfoList),
				new Field.Reference<Long>(Message2.l1CacheLineSize, l1CacheLineSize),
				new Field.Reference<Long>(Message2.physicalMemory, physicalMemory),
				new Field.Reference<Long>(Message2.freeMemory, freeMemory),
				new Field.Reference<String>(Message2.osName, osName),
				new Field.Reference<String>(Message2.schedulerInfo, schedulerInfo),
				new Field.Reference<String>(Message2.computerName, computerName),
				new Field.Reference<Long>(Message2.windowsDpcProcessorAffinityMask, windowsDpcProcessorAffinityMask),
				new Field.Reference<Long>(Message2.platformType, (long)platformType.getId()),
				new Field.Reference<Long>(Message2.middlewareVersionValue, middlewareVersionValue),
				new Field.Reference<String>(Message2.middlewareVersion, middlewareVersion),
				new Field.Reference<String>(Message2.middlewareDate, middlewareDate),
				new Field.Reference<String>(Message2.boostVersion, boostVersion)
				);
	}

	/**
	 * Caps the requested version at currentVersion1 so that no reader ever sees a version it would
	 * reject.
	 */
	private void serialize(final MessageBuilder messageBuilder, short version) throws MiddlewareException {
		if (version > currentVersion1) version = currentVersion1; // just downgrade

		messageBuilder.appendUByte(version);

		messageBuilder.appendString(systemName);

		messageBuilder.appendUInt(memoryModel, MessageHandler.Endian.ENDIAN_LITTLE);

		utcStartupDateTime.serializeLengthAndBody(messageBuilder);

		messageBuilder.appendULong(upTimeSeconds, MessageHandler.Endian.ENDIAN_LITTLE);

		// systemVersion is written only at version 2 or later, so with the cap at 1 it appears
		// only if currentVersion1 is raised.
		if (version >= 2) {
			messageBuilder.appendString(systemVersion);
		}

	}

	/**
	 * Caps the requested version at currentVersion2; the fields then follow the order
	 * deserializeHelper reads.
	 */
	private void serializeHelper(final MessageBuilder messageBuilder, short version) throws MiddlewareException {
		if (version > currentVersion2) version = currentVersion2; // just downgrade

		messageBuilder.appendUByte(version);

		messageBuilder.appendUInt(numberOfProcessorThreads, MessageHandler.Endian.ENDIAN_LITTLE);

		messageBuilder.appendUInt(numberOfProcessorCores, MessageHandler.Endian.ENDIAN_LITTLE);

		ProcessorInfoListSerializer.serialize(messageBuilder, processorInfoList);

		messageBuilder.appendULong(physicalMemory, MessageHandler.Endian.ENDIAN_LITTLE);

		messageBuilder.appendULong(freeMemory, MessageHandler.Endian.ENDIAN_LITTLE);

		messageBuilder.appendString(osName);

		messageBuilder.appendString(schedulerInfo);

		messageBuilder.appendString(computerName);

		messageBuilder.appendString(middlewareVersion);

		messageBuilder.appendString(middlewareDate);

		messageBuilder.appendString(boostVersion);

		// Written at version 2 and later, matching the branch in deserializeHelper; platformType
		// must be non-null here.
		if (version >= 2) {
			messageBuilder.appendUInt(windowsDpcProcessorAffinityMask, MessageHandler.Endian.ENDIAN_LITTLE);

			messageBuilder.appendUInt(platformType.getId(), MessageHandler.Endian.ENDIAN_LITTLE);

			messageBuilder.appendUInt(middlewareVersionValue, MessageHandler.Endian.ENDIAN_LITTLE);
		}

		// The package count is written only at version 3 or later, which the cap reaches only if
		// currentVersion2 is raised.
		if (version >= 3) {
			messageBuilder.appendInt((int)numberOfProcessorPackages, MessageHandler.Endian.ENDIAN_LITTLE);
		}
	}
	
	// collect parameters from local environment
	public void populate() {		
		// Values the JVM cannot provide get fixed placeholders; memoryModel, systemVersion,
		// upTimeSeconds and l1CacheLineSize are not touched and keep their current values.
		systemName = "n/a";
		Runtime runtime = Runtime.getRuntime();
		numberOfProcessorThreads = runtime.availableProcessors();
		// Zero cores and packages match what an old first block implies; deserializeHelper turns a
		// zero core count into the thread count.
		numberOfProcessorCores = 0;
		numberOfProcessorPackages = 0;
		// Runtime.totalMemory and Runtime.freeMemory describe the JVM heap, so both memory fields
		// hold heap figures here.
		physicalMemory = runtime.totalMemory();
		freeMemory = runtime.freeMemory();
		schedulerInfo = "Not available";
		windowsDpcProcessorAffinityMask = 0;
		middlewareVersionValue = 0;
		middlewareVersion = "n/a";
		middlewareDate = "n/a";
		boostVersion = "n/a";
		
        // Defaults to "n/a" when the os.name property is absent, which keeps the startsWith checks
        // below from seeing null.
        osName = System.getProperty("os.name", "n/a");
        
        platformType = PlatformType.PLATFORM_TYPE_UNKNOWN;
        // Matching is by prefix, and the first match wins; any other OS name leaves the platform
        // unknown.
        if (osName.startsWith("Windows"))
        	platformType = PlatformType.PLATFORM_TYPE_WINDOWS;
        else if (osName.startsWith("Solaris"))
        	platformType = PlatformType.PLATFORM_TYPE_SOLARIS;
        else if (osName.startsWith("Linux"))
        	platformType = PlatformType.PLATFORM_TYPE_LINUX;
        
        InetAddress addr = null;
		try {
			// If the local host cannot be resolved, computerName becomes an empty string rather
			// than null, so the string serializers still get a value.
			addr = InetAddress.getLocalHost();
			computerName = addr.getHostName();
		} catch (UnknownHostException e) {
			computerName = "";
		}
		
		// The placeholder is added only when the list is empty, so entries already present, for
		// example after a deserialize, are kept.
		if (processorInfoList.isEmpty())
			processorInfoList.add("n/a");
    }	
}
