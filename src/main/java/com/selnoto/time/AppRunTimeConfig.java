/*
 * Persists the run-time bookkeeping in one private SharedPreferences file through static getters
 * and setters, so init must run before any other call while mPref is still null. Writes use apply.
 * Absent keys read back as 0, NO_KEY or an empty string depending on the method, which lets
 * callers tell a never-written value from a stored zero.
 */
package com.selnoto.time;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Config for saving or reading the runtime data.
 *
 */
public class AppRunTimeConfig {

    //设置第一次取不到OldAppUserdTime的时候的返回值
    public static final long NO_KEY = -11;

    /**
     * Position markers saved under "pos_" plus a module key; they tell whether that module's
     * stored time is an appended old duration or a start point on the run-time clock.
     */
    public static final String APP_RUN_TIME_APPEND_POSITION = "art_append";
    public static final String APP_RUN_TIME_START_POSITION = "art_start";

    private static final String APP_RUN_TIME_LAST_SYS_ELAP_TIME = "art_last_sys_elap_time";
    private static final String APP_RUN_TIME_APP_USED_TIME = "art_app_used_time";
    private static final String APP_RUN_TIME_OLD_USED_TIME = "art_old_app_used_time";
    private static final String PREFS_FILE = "time_strategy";

    private static SharedPreferences mPref;

    public static void init(Context context){
        mPref = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static void setLastSystemElapsedRealtime(long lastTime){
        mPref.edit().putLong(APP_RUN_TIME_LAST_SYS_ELAP_TIME, lastTime).apply();
    }

    public static long getLastSystemElapsedRealtime(){
        return mPref.getLong(APP_RUN_TIME_LAST_SYS_ELAP_TIME, 0);
    }

    public static void setAppUsedTime(long time){
        mPref.edit().putLong(APP_RUN_TIME_APP_USED_TIME,time).apply();
    }

    public static long getAppUsedTime(){
        return mPref.getLong(APP_RUN_TIME_APP_USED_TIME, 0);
    }

    //返回NO_KEY表示从来没记录过兼容得到时间
    public static long getOldAppUsedTime(){
        return mPref.getLong(APP_RUN_TIME_OLD_USED_TIME, NO_KEY);
    }

    public static void setOldAppUserdTime(long oldTime){
        mPref.edit().putLong(APP_RUN_TIME_OLD_USED_TIME,oldTime).apply();
    }

    public static void setModuleTime( String key, long time){
        mPref.edit().putLong(key, time).apply();
    }

    /**
     * Returns NO_KEY for a module never written; module keys share this file with the fixed keys
     * above, so a key equal to one of them reads and overwrites that entry.
     */
    public static long getModuleTime(String key){
        return mPref.getLong( key, NO_KEY);
    }

    public static void setModuleStartPos( String key, String pos){
        mPref.edit().putString( "pos_" + key, pos).apply();
    }

    public static String getModuleStartPos(String key){
        // An empty string marks a module with no recorded position.
        return mPref.getString( "pos_"  + key, "");
    }

}
