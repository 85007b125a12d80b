/*
 * Stand-in for TI's BLE sample utility ti.android.util.Conversion (not served by any registry):
 * the three 16-bit helpers the firmware update calls, written here.
 */
package ti.android.util;

public class Conversion {

	/** The 16-bit value of a high and a low byte. */
	public static short buildUint16(byte hi, byte lo) {
		return (short) (((hi & 0xff) << 8) | (lo & 0xff));
	}

	public static byte loUint16(short v) {
		return (byte) (v & 0xff);
	}

	public static byte hiUint16(short v) {
		return (byte) ((v >> 8) & 0xff);
	}
}
