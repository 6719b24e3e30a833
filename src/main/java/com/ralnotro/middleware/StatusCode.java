package com.ralnotro.middleware;

/**
 * Middleware status codes, each carrying a numeric wire code and a short display name. Codes 0 to
 * 92 are dense and map one to one to their constants; STATUS_CODE_NUM marks the count and
 * STATUS_CODE_UNKNOWN (0xFF) sits outside that range.
 */
public enum StatusCode
{
    /** Success */
    STATUS_CODE_SUCCESS(0, "success"),
    /** Failure */
    STATUS_CODE_FAILURE(1, "failure"),
    /** Request to exit */
    STATUS_CODE_EXIT(2, "exit"),
    /** Shutting down */
    STATUS_CODE_SHUTTING_DOWN(3, "shutting down"),
    /** Unhandled exception */
    STATUS_CODE_UNHANDLED_EXCEPTION(4, "unhandled exception"),
    /** Unrecognized */
    STATUS_CODE_UNRECOGNIZED(5, "unrecognized"),
    /** Not found */
    STATUS_CODE_NOT_FOUND(6, "not found"),
    /** Operation timed out */
    STATUS_CODE_TIMEOUT(7, "timeout"),
    /** Value is unchanged */
    STATUS_CODE_UNCHANGED(8, "unchanged"),
    /** Pending */
    STATUS_CODE_PENDING(9, "pending"),
    /** Access denied */
    STATUS_CODE_ACCESS_DENIED(10, "access denied"),
    /** Buffer overflow */
    STATUS_CODE_BUFFER_OVERFLOW(11, "buffer overflow"),
    /** Buffer underrun */
    STATUS_CODE_BUFFER_UNDERRUN(12, "buffer underrun"),
    /** Feature or function is not supported */
    STATUS_CODE_NOT_SUPPORTED(13, "not supported"),
    /** Uninitialized */
    STATUS_CODE_NOT_INITIALIZED(14, "not initialized"),
    /** Missing arguments */
    STATUS_CODE_MISSING_ARGS(15, "missing args"),
    /** Not open */
    STATUS_CODE_NOT_OPEN(16, "not open"),
    /** Already open */
    STATUS_CODE_ALREADY_OPEN(17, "already open"),
    /** Disabled */
    STATUS_CODE_DISABLED(18, "disabled"),
    /** Invalid network endpoint */
    STATUS_CODE_INVALID_ENDPOINT(19, "invalid endpoint"),
    /** Invalid network port */
    STATUS_CODE_INVALID_PORT(20, "invalid port"),
    /** Invalid version */
    STATUS_CODE_INVALID_VERSION(21, "invalid version"),
    /** Invalid length */
    STATUS_CODE_INVALID_LENGTH(22, "invalid length"),
    /** Invalid parameter value */
    STATUS_CODE_INVALID_PARAMETER(23, "invalid parameter"),
    /** Invalid name */
    STATUS_CODE_INVALID_NAME(24, "invalid name"),
    /** Invalid format */
    STATUS_CODE_INVALID_FORMAT(25, "invalid format"),
    /** Invalid index */
    STATUS_CODE_INVALID_INDEX(26, "invalid index"),
    /** Invalid key */
    STATUS_CODE_INVALID_KEY(27, "invalid key"),
    /** Invalid field type */
    STATUS_CODE_INVALID_FIELD_TYPE(28, "invalid field type"),
    /** Invalid field */
    STATUS_CODE_INVALID_FIELD(29, "invalid field"),
    /** Invalid record */
    STATUS_CODE_INVALID_RECORD(30, "invalid record"),
    /** Invalid table */
    STATUS_CODE_INVALID_TABLE(31, "invalid table"),
    /** Invalid protocol */
    STATUS_CODE_INVALID_PROTOCOL(32, "invalid protocol"),
    /** Undefined field */
    STATUS_CODE_UNDEFINED_FIELD(33, "undefined field"),
    /** No primary key specified */
    STATUS_CODE_NO_PRIMARY_KEY(34, "no primary key"),
    /** Mismatched arguments */
    STATUS_CODE_MISMATCH(35, "mismatch"),
    /** Out of range */
    STATUS_CODE_OUT_OF_RANGE(36, "out of range"),
    /** Stale data */
    STATUS_CODE_STALE(37, "stale data"),
    /** Deleted */
    STATUS_CODE_DELETED(38, "item deleted"),
    /** Empty */
    STATUS_CODE_EMPTY(39, "empty"),
    /** Full */
    STATUS_CODE_FULL(40, "full"),
    /** Empty heap */
    STATUS_CODE_HEAP_EMPTY(41, "heap empty"),
    /** Operation inappropriate for current state */
    STATUS_CODE_WRONG_STATE(42, "wrong state"),
    /** Not connected */
    STATUS_CODE_NOT_CONNECTED(43, "not connected"),
    /** Already connected */
    STATUS_CODE_ALREADY_CONNECTED(44, "already connected"),
    /** Name is already defined */
    STATUS_CODE_ALREADY_DEFINED(45, "already defined"),
    /** Not created */
    STATUS_CODE_NOT_CREATED(46, "not created"),
    /** Already exists */
    STATUS_CODE_ALREADY_EXISTS(47, "already exists"),
    /** In use */
    STATUS_CODE_IN_USE(48, "in use"),
    /** End of data */
    STATUS_CODE_END_OF_DATA(49, "end of data"),
    /** Already listening */
    STATUS_CODE_ALREADY_LISTENING(50, "already listening"),
    /** Not shareable */
    STATUS_CODE_NOT_SHAREABLE(51, "not shareable"),
    /** Connection refused */
    STATUS_CODE_CONNECTION_REFUSED(52, "connection refused"),
    /** Interrupted operation */
    STATUS_CODE_INTERRUPTED(53, "interrupted"),
    /** Item or operation was ignored */
    STATUS_CODE_IGNORED(54, "ignored"),
    /** Too many requests outstanding */
    STATUS_CODE_TOO_MANY_REQUESTS(55, "too many requests outstanding"),
    /** Invalid network endpoint or port */
    STATUS_CODE_INVALID_ENDPOINT_PORT(56, "invalid endpoint-port"),
    /** Host not found */
    STATUS_CODE_HOST_NOT_FOUND(57, "host not found"),
    /** Invalid user */
    STATUS_CODE_INVALID_USER(58, "invalid user"),
    /** Invalid password */
    STATUS_CODE_INVALID_PASSWORD(59, "invalid password"),
    /** Invalid URL */
    STATUS_CODE_INVALID_URL(60, "invalid url"),
    /** Not a directory */
    STATUS_CODE_NOT_A_DIRECTORY(61, "not a directory"),
    /** Busy */
    STATUS_CODE_BUSY(62, "busy"),
    /** Expired */
    STATUS_CODE_EXPIRED(63, "expired"),
    /** Host unreachable */
    STATUS_CODE_HOST_UNREACHABLE(64, "host unreachable"),
    /** Network unreachable */
    STATUS_CODE_NETWORK_UNREACHABLE(65, "network unreachable"),
    /** Not licensed */
    STATUS_CODE_NOT_LICENSED(66, "not licensed"),
    /** Address not available */
    STATUS_CODE_ADDRESS_NOT_AVAILABLE(67, "address not available"),
    /** No such device */
    STATUS_CODE_NO_SUCH_DEVICE(68, "no such device"),
    /** Quota exceeded */
    STATUS_CODE_QUOTA_EXCEEDED(69, "quota exceeded"),
    /** Invalid service id */
    STATUS_CODE_INVALID_SERVICE_ID(70, "invalid service id"),
    /** Path not found */
    STATUS_CODE_PATH_NOT_FOUND(71, "path not found"),
    /** Invalid handle */
    STATUS_CODE_INVALID_HANDLE(72, "invalid handle"),
    /** Invalid address */
    STATUS_CODE_INVALID_ADDRESS(73, "invalid address"),
    /** Insufficient resources */
    STATUS_CODE_INSUFFICIENT_RESOURCES(74, "insufficient resources"),
    /** Invalid request */
    STATUS_CODE_INVALID_REQUEST(75, "invalid request"),
    /** No proxy is configured */
    STATUS_CODE_NO_PROXY_CONFIGURED(76, "no proxy configured"),
    /** Missing fields */
    STATUS_CODE_MISSING_FIELDS(77, "missing fields"),
    /** Invalid user type */
    STATUS_CODE_INVALID_USER_TYPE(78, "invalid user type"),
    /** Undefined length */
    STATUS_CODE_UNDEFINED_LENGTH(79, "undefined length"),
    /** Function or command not available */
    STATUS_CODE_FUNCTION_NOT_AVAILABLE(80, "function not available"),
    /** Continue */
    STATUS_CODE_CONTINUE(81, "continue"),
    /** Invalid signature */
    STATUS_CODE_INVALID_SIGNATURE(82, "invalid signature"),
    /** Table not available */
    STATUS_CODE_TABLE_NOT_AVAILABLE(83, "table not available"),

    /** Source is not found */
    STATUS_CODE_SOURCE_NOT_FOUND(84, "source not found"),
    /** Source is not permissioned */
    STATUS_CODE_SOURCE_NOT_PERMISSIONED(85, "source not permissioned"),
    /** Relationship is not found */
    STATUS_CODE_RELATIONSHIP_NOT_FOUND(86, "relationship not found"),
    /** Relationship is not permissioned */
    STATUS_CODE_RELATIONSHIP_NOT_PERMISSIONED(87, "relationship not permissioned"),
    /** Navigation is not found */
    STATUS_CODE_NAVIGATION_NOT_FOUND(88, "navigation not found"),
    /** Navigation is not permissioned */
    STATUS_CODE_NAVIGATION_NOT_PERMISSIONED(89, "navigation not permissioned"),
    /** Target is not found */
    STATUS_CODE_TARGET_NOT_FOUND(90, "target not found"),
    /** Target is not permissioned */
    STATUS_CODE_TARGET_NOT_PERMISSIONED(91, "target not permissioned"),
    /** Permission level is not available */
    STATUS_CODE_PERMISSION_LEVEL_NOT_AVAILABLE(92, "permission level not available"),

    /** Number of status codes */
    STATUS_CODE_NUM(93, ""),

    /** Unknown status code */
    STATUS_CODE_UNKNOWN(0xFF, "unknown");

    private int code;
    private String name;
    
    /**
     * Lookup table indexed by numeric code, sized by STATUS_CODE_NUM (93), so valid indices are 0
     * to 92. New codes must be added below STATUS_CODE_NUM and its value raised, or they will not
     * be reachable through idToStatusCode.
     */
    static StatusCode[] codeToStatusCode = new StatusCode[StatusCode.STATUS_CODE_NUM.getCode()];

    static {
        for(StatusCode statusCode : StatusCode.values() ){
            // Skips STATUS_CODE_NUM (93) and STATUS_CODE_UNKNOWN (255), whose codes fall outside
            // the table. Writing them would throw ArrayIndexOutOfBoundsException during class
            // initialization.
            if(statusCode.getCode() < codeToStatusCode.length) {
                codeToStatusCode[statusCode.getCode()] = statusCode;
            }
        }
    }

    
    /**
     * Enum constructors cannot touch the static table, which is why the table is filled in the
     * static block after all constants exist.
     */
    StatusCode(int code, String name)
    {
        this.code = code;
        this.name = name;
    }

    public int getCode()
    {
        return code;
    }
    
    /**
     * Returns the short display name rather than the constant name. STATUS_CODE_NUM therefore
     * prints as an empty string.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Maps a numeric code back to its constant. Negative values and values of 93 or more,
     * including 255, return STATUS_CODE_UNKNOWN and never null.
     */
    public static StatusCode idToStatusCode(int code)
    {
        if (code >= 0 && code < codeToStatusCode.length)
        {
            return codeToStatusCode[code];
        }
        
        return StatusCode.STATUS_CODE_UNKNOWN;
    }
};
