/*
 * Maps an index into the twelve DURATION labels to hours: indexes 0 to 10 give that label's
 * length, e.g. index 0 (5 minutes) gives 5/60 ≈ 0.0833 and index 6 gives 1.5, while index 11, the
 * placeholder, and any other index give 0.
 */
package com.belribex.taskkiller;

public class Duration {
	public static String[] DURATION={"5分钟","10分钟","20分钟","30分钟","40分钟","1小时","1.5小时","2小时","3小时","5小时","8小时","请选择"};
		
	public static float getDurationByIndex(int index){
		float duration=0f;
		switch(index){
			case 0:
				duration=0.083333336f;
				break;
			case 1:
				duration=0.16666667f;
				break;
			case 2:
				duration=0.33333334f;
				break;
			case 3:
				duration=0.5f;
				break;
			case 4:
				duration=0.6666667f;
				break;
			case 5:
				duration=1f;
				break;
			case 6:
				duration=1.5f;
				break;
			case 7:
				duration=2f;
				break;
			case 8:
				duration=3f;
				break;
			case 9:
				duration=5f;
				break;
			case 10:
				duration=8f;
				break;
		}
		return duration;
	}
}
