/*
 * The Application keeps process-wide state in statics. That state is a handle to itself set in
 * onCreate, so helpers such as FileUtils can reach the app context, plus the kick-out flag and the
 * logged-in user.
 */
package com.quavinix.trans.main;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.quavinix.trans.main.bean.LoginUserBean;

public class SysApplication extends Application {

	public static boolean isKickout;
	public static LoginUserBean loginUserBean;
	private static SysApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
