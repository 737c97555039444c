/*
 * Static helpers for big-endian byte and int conversion, parsing digit strings, checking dates,
 * mapping ECG status codes to string resources and handing out increasing serial numbers.
 */
package com.CysaRen.cysaren;

public class TypeCast {
	public static long incSn = 0;
	/**
	 * Returns the current value and then increments, so calls yield 0, 1, 2 and so on.
	 */
	public static long getIncSn() {
		return incSn++;
	}
	
	public static int Byte2UInt(byte value) {
		int res = 0;
		// The byte is sign-extended when widened, so the mask restores 0 to 255; e.g. (byte)0xF0,
		// which is -16, becomes 240.
		res |= value;
		return res & 0xFF;
	}
	
	public static byte Int2Byte(int value) {
		return (byte) (value & 0xFF);
	}
	
	public static int byteToInt(byte[] b,int offset){ 
        int value = 0; 
        // Reads four bytes big-endian; when fewer than four remain after offset the result is 0,
        // the same as an encoded zero; e.g. {0, 0, 1, 2} gives 258.
        if(offset + 4 > b.length) { 
        	value = 0; 
        }else {
	        int temp = Byte2UInt(b[offset]); 
	        temp = temp << 24; 
	        value += temp; 
	        temp = Byte2UInt(b[offset+1]); 
	        temp = temp << 16; 
	        value += temp; 
	        temp = Byte2UInt(b[offset+2]); 
	        temp = temp << 8; 
	        value += temp; 
	        temp = Byte2UInt(b[offset+3]); 
	        value += temp; 
        }
        return value; 
	} 
	
	/**
	* @param n 整形数
	* @return 4个字节的byte数组
	*/ 
	public static byte[] intTo4Bytes(int n){ 
		// Big-endian, the inverse of byteToInt; e.g. 258 gives {0, 0, 1, 2}.
		byte[] b = new byte[4]; 
		int temp = n >> 24; 
		b[0] = (byte) (temp & 0xFF); 
		b[1] = (byte) ((n >> 16) & 0xFF); 
		b[2] = (byte) ((n >> 8) & 0xFF); 
		temp = n; 
		b[3] = (byte) (temp & 0xFF); 
		return b; 
	}
	
	public static float CharSequence2Float(CharSequence chars) {
		if(chars != null) {
			int point = chars.toString().indexOf('.');
			if(point == -1) {
				point = chars.length();
			}
			float ret = 0;
			float scale = 1.0f;
			// Reads the integer part right to left from the point, then the fraction left to
			// right; e.g. "12.5" gives 2 + 10 + 0.5. A non-digit stops parsing at once, so "-3.5"
			// returns 3 without its fraction.
			for(int i=point-1;i>=0;i--) {
				if(chars.charAt(i) > '/' && chars.charAt(i) < ':') {
					ret += ((chars.charAt(i) - '0')*scale);
					scale*=10.0f;
				}else {
					return ret;
				}
			}
			
			scale = 0.1f;
			for(int i=point+1;i<chars.length();i++) {
				if(chars.charAt(i) > '/' && chars.charAt(i) < ':') {
					ret += ((chars.charAt(i) - '0')*scale);
					scale *= 0.1f;
				}else {
					return ret;
				}
			}
			return ret;
		}else {
			return 0; 
		}
	}
	
	public static int CharSequence2Int(CharSequence chars) {
		if(chars != null) {
			int ret = 0;
			int scale = 1;
			// Scans from the last character and stops at the first non-digit from the right, so
			// "ab12" gives 12 and "1a2" gives 2; an empty sequence gives 0.
			for(int i=chars.length()-1;i>=0;i--) {
				if(chars.charAt(i) > '/' && chars.charAt(i) < ':') {
					ret += ((chars.charAt(i) - '0')*scale);
					scale*=10;
				}else {
					return ret;
				}
			}
			return ret;
		}else {
			return 0; 
		}
	}
	
	public static boolean dateValid(int year,int month,int day) {
		int[] days = new int[13];
		days[1] = 31;
        days[2] = 28;
        days[3] = 31;
        days[4] = 30;
        days[5] = 31;
        days[6] = 30;
        days[7] = 31;
        days[8] = 31;
        days[9] = 30;
        days[10] = 31;
        days[11] = 30;
        days[12] = 31;
        // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400, so 2000 has 29
        // February and 1900 does not.
        if(((year%100)!=0&&(year%4)==0)||(year%400)==0){
        	days[2] = 29;
        }
		// The month range test runs before days[month] is read, so a month such as 13 returns
		// false instead of indexing past the array; days[0] is unused.
		return month >= 1 && month <= 12 && day >= 1 && day <= days[month];
	}
	
	/**
	 * Status codes 0 to 15 each have their own string resource, and any other value maps to the
	 * generic abnormal string.
	 */
	public static int ecgStatus2StrId(int status) {
		int statusId;
		switch(status) {
		case 0:
			statusId = R.string.app_resultNormal;
			break;
		case 1:
			statusId = R.string.app_resultAbnormal1;
			break;
		case 2:
			statusId = R.string.app_resultAbnormal2;
			break;
		case 3:
			statusId = R.string.app_resultAbnormal3;
			break;
		case 4:
			statusId = R.string.app_resultAbnormal4;
			break;
		case 5:
			statusId = R.string.app_resultAbnormal5;
			break;
		case 6:
			statusId = R.string.app_resultAbnormal6;
			break;
		case 7:
			statusId = R.string.app_resultAbnormal7;
			break;
		case 8:
			statusId = R.string.app_resultAbnormal8;
			break;
		case 9:
			statusId = R.string.app_resultAbnormal9;
			break;
		case 10:
			statusId = R.string.app_resultAbnormal10;
			break;
		case 11:
			statusId = R.string.app_resultAbnormal11;
			break;
		case 12:
			statusId = R.string.app_resultAbnormal12;
			break;
		case 13:
			statusId = R.string.app_resultAbnormal13;
			break;
		case 14:
			statusId = R.string.app_resultAbnormal14;
			break;
		case 15:
			statusId = R.string.app_resultAbnormal15;
			break;
		default:
			statusId = R.string.app_resultAbnormal;
		}
		return statusId;
	}
}
