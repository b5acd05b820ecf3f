/*
 * Produces a pseudo-random monthly salary figure that drifts from the last figure returned. Each
 * call reads the previous value and time from the default SharedPreferences. It widens a window
 * around that value by 50 per elapsed minute and clamps the window to the minSalary–maxSalary
 * bounds. It then draws a new value inside the window and stores that value with the current time
 * for the next call.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.NumUtils;

import java.util.Date;

/**
 * 工资相关工具类
 */
public class SalaryUtils {
	
	static int minSalary=3000;//每月最小工资
	static int maxSalary=7000;//每月最大工资
		
	/**
	 * 获取当前位置（固定值）
	 * @return
	 */
	public static String getCurrentLocation(){
		return "当前位置：兰州";
	}
	
	/**
	 * 获取平均工资
	 * 
	 * 以上次的工资为基准，按距上次请求经过的分钟数扩大随机范围
	 * @param mContext 上下文,用来取SharedPreferences
	 * @return 工资数额
	 */
	public static String getUserAvgSalay(Context mContext){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(mContext);
		// On the first call both keys are missing, so the time defaults to now (gap 0) and the
		// base value is a random figure in the full range.
		String latestRequestSalaryTime = settings.getString("latestRequestSalaryTime", DateTimeUtils.getCurrentDateTime());
		long latestRequestSalary = settings.getLong("latestRequestSalary", NumUtils.getRandom(minSalary, maxSalary));
		
		//每过一分钟浮动范围增加50
		Date nowTime=DateTimeUtils.StringToDateTime(DateTimeUtils.getCurrentDateTime());
		Date lastTime=DateTimeUtils.StringToDateTime(latestRequestSalaryTime);
		// Integer division truncates to whole minutes, e.g. 3 min 50 s elapsed gives 3*50 = 150,
		// so a last value of 5000 yields the window 4850–5150.
		long gap=(nowTime.getTime()-lastTime.getTime())/1000/60*50;
		
		//保证最小范围3000
		long min=minSalary;
		// Each bound is clamped separately, e.g. last 3100 with gap 200 gives min 3000 and max
		// 3300.
		if(latestRequestSalary-gap>minSalary){
			min=latestRequestSalary-gap;
		}
		//保证最大范围7000
		long max=maxSalary;
		if(latestRequestSalary+gap<maxSalary){
			max=latestRequestSalary+gap;
		}
		
		//生成随机数
		long salary=NumUtils.getRandom((int) min, (int) max);
		
		Editor editor = settings.edit();
		editor.putString("latestRequestSalaryTime", DateTimeUtils.getCurrentDateTime());
		editor.putLong("latestRequestSalary", salary);
		editor.commit();
    	
		return salary+"元";
	}
}
