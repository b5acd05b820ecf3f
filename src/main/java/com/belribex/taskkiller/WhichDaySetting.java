/*
 * Week-day repeat accessors: the setter stores nothing and the getter returns null.
 */
package com.belribex.taskkiller;

public class WhichDaySetting {

	 public void setWeekRepeatAt(String[] days){
		 
	 }
	 public String [] getWeekRepeatAt(){
		 String[] days=null;
		 return days;
	 }
}
