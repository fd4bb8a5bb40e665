package com.welvefen.adlib_android;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Server response parsing.
 */
public final class ResponseParser {

	/** The server response content match requirements. */
	private static byte[] header = { 0x14, 0xA, 0x01, 0x14 };

	/**
	 * Parser the data from Telead server.
	 * 
	 * @param data the data from Telead server.
	 * @return the ArrayList contain the information of the Ad, or null for an error response.
	 */
	protected static ArrayList<Object> parseResponse(byte[] data) {
		String content = null;
		String imageUrl = null;
		String clickUrl = null;
		byte adType = 0;
		// a 7-byte response carries a server error code
		if (data.length != 7) {
			// Records start at byte 6. Each is a type byte, a big-endian 2-byte length (0x01 0x02
			// gives 258) and a UTF-8 value.
			int offset = header.length + 2;

			while (offset < data.length) {
				byte keyType = data[offset++];
				if (offset + 2 > data.length) {
					break;
				}
				short keyLen = (short) (((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF));
				offset += 2;
				// Lengths of 32768 or more turn negative in the short. Like lengths running past
				// the end, they stop parsing and keep what was found.
				if (keyLen < 0 || keyLen > data.length - offset) {
					break;
				}

				try {
					String value = new String(data, offset, keyLen, "UTF-8");
					if (keyType == (byte) 0xFA) {
						content = value;
					} else if (keyType == (byte) 0xFB) {
						imageUrl = value;
					} else if (keyType == (byte) 0xFC) {
						// The first character of a 0xFC value is dropped.
						imageUrl = value.length() > 0 ? value.substring(1) : value;
					} else {
						// Any other type is the click URL, and its type byte becomes the ad type.
						// A later record replaces an earlier one.
						clickUrl = value;
						adType = keyType;
					}
					offset += keyLen;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// Order is content, image URL, click URL, ad type. Absent fields stay null or 0.
			ArrayList<Object> adValues = new ArrayList<Object>();
			adValues.add(content);
			adValues.add(imageUrl);
			adValues.add(clickUrl);
			adValues.add(Byte.valueOf(adType));
			return adValues;
		}else {
			if(data[6] == (byte)0xe0)
			{
				Log.e("Telead SDK 1.0", "Telead_PID does not exist");
			}
			else if(data[6] == (byte)0xe1)
			{
				Log.e("Telead SDK 1.0", "Telead Server busy");
			}
			else if(data[6] == (byte)0xe2)
			{
				Log.e("Telead SDK 1.0", "Telead_PID does not activated");
			}
			else if(data[6] == (byte)0xe3)
			{
				Log.e("Telead SDK 1.0", "Telead Server couldnot find the most suitable ad currently");
			}
			else if(data[6] == (byte)0xe4)
			{
				Log.e("Telead SDK 1.0", "Other unknown error");
			}
			return null;
		}

	}
}
