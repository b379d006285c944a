/*
 * Holds fixed one-byte codes as compile-time constants, so other code can name a code instead of
 * writing the raw number; the class has only these static fields and no methods.
 */
package com.elralor.H30Series;

public final class Commands
{
	/**
	 * Every value here is at most 0x7F, so each fits a signed Java byte without a cast; values are
	 * not declared in numeric order.
	 */
	public static final byte CMD_SETFREQ        = 0x01;
	public static final byte CMD_SETLNA         = 0x02;
	public static final byte CMD_SETFILTER      = 0x03;
	public static final byte CMD_SETGAIN        = 0x04;
	public static final byte CMD_GETPWR         = 0x05;
	public static final byte CMD_ADC_GETSAT     = 0x06;
	public static final byte CMD_GETESPECTRO    = 0x07;
	public static final byte CMD_QUIT           = 0x08;
	public static final byte CMD_SETFI          = 0x09;
	public static final byte CMD_SETIFAGAIN     = 0x0A;
	public static final byte CMD_SETPREAMP      = 0x0B;
	public static final byte CMD_SETPOSTAMP     = 0x0C;
	public static final byte CMD_SETCHANNEL     = 0x0D;
	public static final byte CMD_SETPLAN        = 0x0E;
	public static final byte CMD_SETREMOTEMODE  = 0x0F;
	public static final byte CMD_POWERDEV       = 0x10;
	public static final byte CMD_INIT_FREESCALE = 0x11;
	public static final byte CMD_SETATT         = 0x12;
	public static final byte CMD_SETSERIAL      = 0x13;
	public static final byte CMD_GETSERIAL      = 0x14;
	public static final byte CMD_SETMAC         = 0x15;
	public static final byte CMD_GETMAC         = 0x16;
	public static final byte CMD_POWEROFF       = 0x17;
	public static final byte CMD_GETRFPWR       = 0x18;
	public static final byte CMD_GETVCAG        = 0x19;
	/**
	 * The value 0x1A is missing from this run because CMD_UPDATEPLAN, declared further down, holds
	 * it.
	 */
	public static final byte CMD_SETADMODE      = 0x1B;
	public static final byte CMD_SETFREQMODE    = 0x1C;
	public static final byte CMD_RESETSW        = 0x1D;
	public static final byte CMD_GETCHANNEL     = 0x1E;
	public static final byte CMD_GETPWRSTATS    = 0x21;
	public static final byte CMD_GETTEMP        = 0x22;
	public static final byte CMD_GETVERSION     = 0x23;
	public static final byte CMD_SETPROFILE     = 0x24;
	public static final byte CMD_SETSPAN        = 0x25;
	public static final byte CMD_UPDATESW       = 0x26;
	public static final byte CMD_RESETCONFIG    = 0x27;
	/**
	 * 0x20 sits here between 0x27 and 0x28, so scanning by position alone misses it.
	 */
	public static final byte CMD_SAVELOG        = 0x20;
	public static final byte CMD_INITLOGS       = 0x28;
	public static final byte CMD_NEWPROFILE     = 0x29;
	public static final byte CMD_RMPROFILE      = 0x2A;
	public static final byte CMD_RMPLAN         = 0x2B;
	public static final byte CMD_UPDATEPROFILE  = 0x2C;
	public static final byte CMD_UPDATEPLAN     = 0x1A;
	public static final byte CMD_SETZONE        = 0x2D;
	public static final byte CMD_READZONE       = 0x2E;
	/**
	 * These two and the group below lie outside the 0x01 to 0x2E run: 0x40, 0x41, 0x52, 0x53, 0x30
	 * and 0x33.
	 */
	public static final byte CMD_FINDMAC        = 0x40;
	public static final byte CMD_FINDSN         = 0x41;

	public static final byte CMD_GETPLOT        = 0x52;
	public static final byte CMD_GETPROFILE     = 0x53;
	public static final byte CMD_ACK            = 0x30;
	public static final byte CTRL_BYTE          = 0x33;

	/**
	 * Each mode is a distinct power of two, and the three values equal CMD_SETFREQ, CMD_SETLNA and
	 * CMD_SETGAIN, so a mode byte and a command byte cannot be told apart by value alone.
	 */
	public static final byte CHANNEL_INFO_MODE   = 0x01;
	public static final byte SPECTRUM_MODE       = 0x02;
	public static final byte NEW_SPECTRUM_MODE   = 0x04;
}
