/*
 * Persists a few app settings in one private SharedPreferences file: boolean flags under any key,
 * a favourites list kept as one string, and the id of the last connected device. getInstance
 * lazily creates one shared instance. The preferences handle is a static field that the
 * constructor assigns, so each construction replaces it for all instances.
 */
package com.zentazo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedDataManager {
	private static SharedDataManager sharedDataManager;
	private static SharedPreferences mSharedPreferences;

	public SharedDataManager(Context mContext) {
		mSharedPreferences = mContext.getSharedPreferences("EMO_PPU_BLE", Context.MODE_PRIVATE);

	}

	/**
	 * Only the Context from the first call is used; later calls return the stored instance and
	 * ignore their argument.
	 */
	public static SharedDataManager getInstance(Context mContext) {
		if(sharedDataManager == null) {
			sharedDataManager = new SharedDataManager(mContext);
		}

		return sharedDataManager;
	}

	public boolean getSharedBooleanData(String key) {
		// A key that was never stored reads as false.
		return mSharedPreferences.getBoolean(key, false);
	}

	public boolean putSharedBooleanData(String key, boolean value) {
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		
		mEditor.putBoolean(key, value);
		// commit writes synchronously, but its result is discarded, so every put method returns
		// true even if the write fails.
		mEditor.commit();
		
		return true;
	}
	public boolean clearSharedAllData() {
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		
		// Removes every key in this file, including the favourites list and the last connected id.
		mEditor.clear();
		mEditor.commit();
		
		return true;
	}
	
	public String getFavouriteListData() {
		// Yields "[]" when nothing has been saved, so callers get empty-list text instead of null.
		return mSharedPreferences.getString("favouriteList", "[]");
	}
	
	public boolean putFavouriteListData(String value) {
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		
		mEditor.putString("favouriteList", value);
		mEditor.commit();
		
		return true;
	}
	
	public String getLastConnectedDataId() {
		// Null until an id is stored, and again after clearSharedAllData.
		return mSharedPreferences.getString("lastConnectedId", null);
	}
	
	public boolean putLastConnectedDataId(String value) {
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		
		mEditor.putString("lastConnectedId", value);
		mEditor.commit();
		
		return true;
	}
}
