/*
 * Reads little-endian integers and zero-terminated strings from raw byte arrays.
 */
package com.elralor.H30Series;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Serializer {
	
	public static int getShort(byte[] buffer) {
		// buffer[1] is not masked, so the result is signed: {0xFF, 0xFF} gives -256 + 255 = -1.
		return ((buffer[1]) << 8) + (buffer[0] & 0xff);    
	}
	
	public static long getUnsignedInt(byte[] data) {    
	    return (((long)(data[3] & 0xff) << 24) + ((data[2] & 0xff) << 16) + ((data[1] & 0xff) << 8 ) + (data[0] & 0xff));    
	}
	
	public static String getString(byte[] data, int size) {
		//Without a terminating zero the whole field is the string
		int finalSize = size;
		for(int i=0; i<size; i++) {
			if(data[i] == 0) {
				finalSize = i;
				break;
			}
		}
		return new String(Arrays.copyOf(data, finalSize));
	}
	
	public static int getPoint(byte[] values) {
		byte[] bytes = new byte[2];
		bytes[0] = values[1];
		// Swapping before ByteBuffer's big-endian read makes values[0] the low byte: {0x34, 0x12}
		// gives 0x1234.
		bytes[1] = values[0];
		return ByteBuffer.wrap(bytes).getShort();
	}
	
}
