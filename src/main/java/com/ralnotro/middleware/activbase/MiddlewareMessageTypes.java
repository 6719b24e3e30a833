/*
 * Collects 16-bit message type codes as char constants, most built as a message class in the high
 * byte and a sub type in the low byte, together with the single-byte class ids. makeMessageType
 * performs that combination, and main uses it to print declaration lines for a subset of the types
 * in decimal, which can be compared against the hex literals written here.
 */
package com.ralnotro.middleware.activbase;

public class MiddlewareMessageTypes {
    public final static char SYSTEM_REQUEST_TOKEN = 0x02;
    public final static char SYSTEM_REQUEST_TOKEN_INTERNAL = 0x03;

    /* Message classes */
    public final static char MESSAGE_CLASS_ROUTER = 0x04;
    /**
     * Class ids fill the high byte of a message type, e.g. MESSAGE_CLASS_TIMER 0x01 makes the
     * timer types 0x0100 and 0x0101.
     */
    public final static char MESSAGE_CLASS_TIMER = 0x01;
    public final static char MESSAGE_CLASS_UDP = 0x0A;
    public final static char MESSAGE_CLASS_MONITOR = 0x0C;
    public final static char MESSAGE_CLASS_USER_BASE = 64;

    /* Router messages (message class in the high byte, sub type in the low byte) */
    public final static char ROUTER_REQUEST_INTERNAL_SYN = 0x0407;
    public final static char ROUTER_REQUEST_INTERNAL_FIN = 0x0408;
    public final static char ROUTER_REQUEST_INITIALIZE = 0x0409;
    public final static char ROUTER_REQUEST_USER_UDP_INIT = 0x040A;
    public final static char ROUTER_REQUEST_USER_UDP_MULTICAST_JOIN = 0x040F;

    public final static char ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK = 0x0406;
    /**
     * Same value, 0x0407, as ROUTER_REQUEST_INTERNAL_SYN, so a switch on the value cannot tell
     * them apart or list both as case labels.
     */
    public final static char ROUTER_MESSAGE_INTERNAL_SOCKET_DISCONNECT = 0x0407;

    /**
     * Same value, 0x040F, as ROUTER_REQUEST_USER_UDP_MULTICAST_JOIN.
     */
    public final static char ROUTER_MESSAGE_DATA = 0x040F;
    public final static char ROUTER_MESSAGE_USER_UDP_READ = 0x0411;

    public final static char ROUTER_REQUEST_TERMINATE = 0x0412;
    public final static char ROUTER_REQUEST_DISCONNECT = 0x0413;

    public final static char TIMER_MESSAGE_CANCEL_TIMER = 0x0100;
    public final static char TIMER_MESSAGE_ON_TIMER = 0x0101;

    /* UDP messages */
    public final static char UDP_MESSAGE_DATA = 0x0A00;
    public final static char UDP_MESSAGE_SOCKET_OPEN = 0x0A01;
    public final static char UDP_MESSAGE_SOCKET_CLOSED = 0x0A02;
    public final static char UDP_MESSAGE_SHUTDOWN = 0x0A03;
    /* Flush the message buffer to network */
    public final static char UDP_MESSAGE_FLUSH = 0x0A04;
    /*
     * Add single message to message buffer, do not suppress duplicate messages
     * and do not overwrite previous message
     */
    public final static char UDP_MESSAGE_SINGLE_MESSAGE = 0x0A05;
    /*
     * Add single message to message buffer, do not suppress duplicate messages
     * but overwrite previous message
     */
    public final static char UDP_MESSAGE_NON_CRITICAL_DATA = 0x0A06;
    /**
     * main prints no line for this type.
     */
    public final static char UDP_MESSAGE_RETRANSMIT = 0x0A07;

    /* Monitor messages */
    public final static char MONITOR_MESSAGE_ENDPOINT_STATS = 0x0C07;

    /**
     * Shifts the class into the high byte and ORs the sub type into the low byte; the char cast
     * keeps 16 bits, and a sub type above 255 spills into the class byte, e.g. class 0x04 with
     * 0x107 gives 0x0507.
     */
    public static char makeMessageType(char messageClass, int subType) {
        return (char) ((messageClass << 8) | subType);
    }

    /**
     * Prints declarations with decimal values through the int cast, e.g. 257 for
     * TIMER_MESSAGE_ON_TIMER, covering only some constants plus MONITOR_MESSAGE_SYSTEM_STATE,
     * which this class does not declare.
     */
    public static void main(String[] args) {
        /* Print timer message types */
        System.out.println("public final static char TIMER_MESSAGE_CANCEL_TIMER = " + (int) makeMessageType(MESSAGE_CLASS_TIMER, 0) + ";");
        System.out.println("public final static char TIMER_MESSAGE_ON_TIMER = " + (int) makeMessageType(MESSAGE_CLASS_TIMER, 1) + ";");

        /* Print internal router messages */
        System.out.println("public final static char ROUTER_REQUEST_INTERNAL_SYN = " + (int) makeMessageType(MESSAGE_CLASS_ROUTER, 7) + ";");
        System.out.println("public final static char ROUTER_REQUEST_INTERNAL_FIN = " + (int) makeMessageType(MESSAGE_CLASS_ROUTER, 8) + ";");

        System.out.println("public final static char ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK = " + (int) makeMessageType(MESSAGE_CLASS_ROUTER, 6) + ";");
        System.out.println("public final static char ROUTER_MESSAGE_INTERNAL_SOCKET_DISCONNECT = " + (int) makeMessageType(MESSAGE_CLASS_ROUTER, 7) + ";");

        /* Print UDP messages */
        System.out.println("public final static char UDP_MESSAGE_DATA = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 0) + ";");
        System.out.println("public final static char UDP_MESSAGE_SOCKET_OPEN = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 1) + ";");
        System.out.println("public final static char UDP_MESSAGE_SOCKET_CLOSED = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 2) + ";");
        System.out.println("public final static char UDP_MESSAGE_SHUTDOWN = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 3) + ";");
        System.out.println("public final static char UDP_MESSAGE_FLUSH = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 4) + ";");
        System.out.println("public final static char UDP_MESSAGE_SINGLE_MESSAGE = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 5) + ";");
        System.out.println("public final static char UDP_MESSAGE_NON_CRITICAL_DATA = " + (int) makeMessageType(MESSAGE_CLASS_UDP, 6) + ";");

        /* Print Monitor messages */
        System.out.println("public final static char MONITOR_MESSAGE_SYSTEM_STATE = " + (int) makeMessageType(MESSAGE_CLASS_MONITOR, 0) + ";");
        System.out.println("public final static char MONITOR_MESSAGE_ENDPOINT_STATS = " + (int) makeMessageType(MESSAGE_CLASS_MONITOR, 7) + ";");
    }
}
