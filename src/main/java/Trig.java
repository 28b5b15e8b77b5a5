/**
 * Integer trigonometry and two-element vector helpers. Angles come in whole degrees or as degrees
 * in 10-bit fixed point, and sine and cosine return values scaled by 1024. Only the first quadrant
 * is stored; other angles are folded into it by symmetry.
 */
public final class Trig {

	// sine of 0..90 degrees, scaled by 256, stored as unsigned bytes
	public static byte[] sinTable;
	
	static {	
		// Entries above 127 are stored as negative bytes; toUnsigned restores them to 0..255.
		sinTable = new byte[] { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128,
  -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35,
  -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1 };
	}	
	
	/**
	 * Example: -200 sets negate1 and becomes 200. Above 180 it becomes 160 and sets negate2, then
	 * folds to 20. The two negations cancel, so the result is the positive table value for 20
	 * degrees.
	 */
	public final static int sinDegrees(int deg) {
		boolean negate1 = false;
		if (deg < 0) {
			negate1 = true;
			deg *= -1;
		}		
		while (deg >= 360) {
			deg -= 360;
		}		
		boolean negate2 = false;
		if (deg > 180) {
			negate2 = true;
			deg =360-deg;
		}		
		if (deg > 90 && deg <= 180) {
			deg = 180-deg;
		}		
		int tdeg = deg*90/90;		
		int top;
		if (tdeg < 90) {
			top = toUnsigned(sinTable[tdeg]);
		} else {
			// 90 degrees is outside the table, so it uses the full scale of 256.
			top = 256;
		}		
		if (negate2)
			top *= -1;			
		if (negate1)
			top *= -1;			
		// Shifting by 2 turns the 256 scale into 1024, so sin 90 returns 1024.
		return  top<<2;
	}
	
	
	public final static int sinFixed(int a) {
		// The fraction is dropped, so 1.9 degrees in fixed point reads as 1 degree.
		return sinDegrees(a>>10);
	}
	
	public final static int cosDegrees(int deg) {
		return sinDegrees(deg+90);
	}
	
	public final static int cosFixed(int a) {
		return sinFixed(a+(90<<10));
	}
	
	public final static void setXY(int[] dest, int x, int y) {
		dest[0] = x;
		dest[1] = y;	
	}
	
	public final static void copyVec(int[] dest, int[] src) {
		dest[0] = src[0];
		dest[1] = src[1];
	}
	
	public final static void addVec(int[] dest, int[] v1, int[] v2) {
		dest[0] = v1[0]+v2[0];
		dest[1] = v1[1]+v2[1];
	}
	
	public final static void subVec(int[] dest, int[] v1, int[] v2) {
		dest[0] = v1[0]-v2[0];
		dest[1] = v1[1]-v2[1];
	}
	
	/**
	 * A scale of 1024 leaves the vector unchanged, and 512 halves it.
	 */
	public final static void scaleVec(int[] dest, int[] v1, int scale) {
		dest[0] = (v1[0]*scale)>>10;
		dest[1] = (v1[1]*scale)>>10;
	}
		
	private static int toUnsigned(byte b) {
		int b2 = b;
		if (b < 0) {
			b2 = 256 + b;
		}
		return b2;
	}
}
