/*
 * Keeps the app's settings in one private SharedPreferences file, named by PREFS_NAME, which the
 * tests also open directly. Every write builds a fresh editor and ends in commit, so the change is
 * written before the method returns; saveProperties puts a whole Bundle into a single commit.
 */
package com.jaldevel.xiuzhen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * AppProperties
 * 应用属性，保存在 SharedPreferences 中
 **/
public class AppProperties {

	static final String PREFS_NAME = "app_properties";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getProperty(Context context, String name, int defValue) {
		return getPreferences(context).getInt(name, defValue);
	}

	public static String getProperty(Context context, String name, String defValue) {
		return getPreferences(context).getString(name, defValue);
	}

	public static void saveProperty(Context context, String name, int value) {
		getPreferences(context).edit().putInt(name, value).commit();
	}

	// 按各自类型保存属性
	public static void saveProperties(Context context, Bundle props) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String name : props.keySet()) {
			Object v = props.get(name);
			// Long, Integer, Float and Boolean keep their type; anything else, Double included, is
			// stored as text, so a Double 1.5 becomes "1.5" and a null value becomes "null".
			if (v instanceof Long)
				editor.putLong(name, (Long) v);
			else if (v instanceof Integer)
				editor.putInt(name, (Integer) v);
			else if (v instanceof Float)
				editor.putFloat(name, (Float) v);
			else if (v instanceof Boolean)
				editor.putBoolean(name, (Boolean) v);
			else
				editor.putString(name, String.valueOf(v));
		}
		editor.commit();
	}

	public static void removeProperty(Context context, String name) {
		getPreferences(context).edit().remove(name).commit();
	}

	public static void clearProperties(Context context) {
		getPreferences(context).edit().clear().commit();
	}
}
