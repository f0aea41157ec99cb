/*
 * Keeps a cumulative app run time across restarts by adding, on each read, the elapsed-realtime
 * gap since the previous read to a stored total, and answers threshold callbacks and per-module
 * durations from that total. init keeps the application context, prepares AppRunTimeConfig and
 * starts an hourly main-thread refresh; every method that reads storage needs that setup first.
 * Callbacks wait in a lock-guarded list and fire after their remaining time. Module times are
 * stored either as a start point or as appended old time and turned into durations on request.
 */
package com.selnoto.time;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 可以通过两种方式来使用
 * 一种就是通过提供的回调来在运行了一定的时间后来做某些事情
 * 一种是主动的去取得运行的时间来做后续的处理。
 *
 * 第一种：
 * 首先要调用registerListener 方法来注册自己的软件应用运行时间可用警告接口AppRunTimeCallback
 * 这里注意的是这个是一个列表因为你可能需要注册多个回调来做处理
 * 注册时机：调用registerListener
 * 回调时机：注册时间小于软件的运行时间的时候回调用。
 * 下面说明注册的程序：
 *         AppRunTimeManager.getInstance().registerListener(new AppRunTimeManager.AppRunTimeCallback() {
 *             public long setProtectTime() {  return 1800000; }
 *             public void timeOutCallBack() { ... }
 *         });
 * 第二种方法：
 * 后面一般就是记录一个模块的运行时间来做处理的
 * 调用：
 * 初始化：
 *         AppRunTimeManager.getInstance().init(context,true);
 *  你本地记录的时间
 *         AppRunTimeManager.getInstance().appendOldAppRunTime(oldTime);
 * 当你需要启动应用用多长时间的时候，你调用这个方法
 *         long currentUseTime = AppRunTimeManager.getInstance().getAppUsedTime();
 *  当你想开始记录一个模块的时间当时候，那么你就先调用这个方法
 *         AppRunTimeManager.getInstance().startRecordModuleTime(key);
 *  当你下次或者别的时候想要获取这个时间的时候 或者判定这个模块的运行时间看是不是符合你的逻辑了，你就调用这个方法
 *         long currentUseTimeByModule = AppRunTimeManager.getInstance().getModuleTime(key);
 *         if(currentUseTimeByModule > 的时间) {
 *             再做别的操作
 *         }
 */
public class AppRunTimeManager {

    private static final String TAG = "AppRunTimeManager";

    //一小时的时间 1 * 60 * 60 * 1000
    private static final long CYCLE_TIME = 1 * 60 * 60 * 1000;

    private Context mContext;
    private Handler mMainHandler;

    private static volatile AppRunTimeManager mInstance;
    private boolean mLogEnabled;
    /**
     * Set by the first init and never cleared, so later init calls only log.
     */
    private boolean isStarted = false;

    /**
     * Callbacks still waiting for their protect time; guarded by its own monitor, which the
     * delayed task also takes through unregisterListener.
     */
    private final List<AppRunTimeCallback> mListeners = new LinkedList<AppRunTimeCallback>() ;
    /**
     * Module keys appended in this process, used to reject a second append of the same key.
     */
    private final List<String> keyList = new ArrayList<String>();

    private AppRunTimeManager(){
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static AppRunTimeManager getInstance() {
        if (null == mInstance) {
            synchronized (AppRunTimeManager.class) {
                if (null == mInstance) {
                    mInstance = new AppRunTimeManager();
                }
            }
        }
        return mInstance;
    }


    public void registerListener(final AppRunTimeCallback cb){
        synchronized (mListeners){
            if(null == cb){
                return;
            }
            if(mListeners.contains(cb)){
                return;
            }

            // A non-positive protect time fires at once on the calling thread without registering.
            if(0 >= cb.setProtectTime()){
                cb.timeOutCallBack();
                return;
            }

            // Reading the run time also advances the stored total, so registering updates
            // persistent state.
            long current = getCurrentAppRunTime();
            if(current > cb.setProtectTime()){
                cb.timeOutCallBack();
                return;
            }

            // With a protect time of 1800000 and a current run time of 600000, the callback fires
            // 1200000 ms later on the main thread.
            long delay = cb.setProtectTime() - current;

            mListeners.add(cb);

            // The delayed task checks membership first, so a callback unregistered before the
            // delay ends never fires.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mListeners.contains(cb)){
                        cb.timeOutCallBack();
                        unregisterListener(cb);
                    }
                }
            }, delay);
        }
    }

    public void unregisterListener(AppRunTimeCallback cb){
        synchronized (mListeners){
            if(mListeners.contains(cb)){
                mListeners.remove(cb);
            }
        }
    }

    /**
     * Starts the hourly run time recording; only the first call has effect.
     * @param enableLog whether debug logs are printed.
     */
    public void init(Context context , boolean enableLog) {
        if(isStarted){
            if(enableLog){
                Log.d(TAG, "hasStarted");
            }
            return;
        }
        isStarted = true;
        mLogEnabled = enableLog;
        // Keeps the application context rather than the one passed in.
        mContext = context.getApplicationContext();
        AppRunTimeConfig.init(mContext);

        if(enableLog){
            Log.d(TAG, "start");
        }

        // The first refresh is posted, so it runs on the main thread after init returns.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleUseTime();
            }
        });
    }


    /**
     * Takes an earlier recorded run time only while the stored old time is still NO_KEY, so later
     * calls do nothing. A negative value stores 0 and adds nothing; with a total of 5000 and
     * oldTime 20000 the total becomes 25000 and 20000 is kept for getModuleTime.
     */
    public void appendOldAppRunTime(long oldTime){
        if(AppRunTimeConfig.NO_KEY == AppRunTimeConfig.getOldAppUsedTime()) {
            if (oldTime < 0) {
                AppRunTimeConfig.setOldAppUserdTime(0);
            } else {
                AppRunTimeConfig.setOldAppUserdTime(oldTime);
                AppRunTimeConfig.setAppUsedTime(AppRunTimeConfig.getAppUsedTime() + oldTime);
            }
        }
    }

    /**
     * Duplicate keys are caught only within this process through keyList; storage changes only for
     * a key never stored.
     */
    public void appendOldModuleRunTime(String key,long oldTime){
        synchronized (keyList){
            if(TextUtils.isEmpty(key)){
                throw new IllegalArgumentException("the key has error!");
            }
            if(keyList.contains(key)){
                throw new IllegalArgumentException("the key has exist!");
            }
            keyList.add(key);
            if( AppRunTimeConfig.NO_KEY == AppRunTimeConfig.getModuleTime(key)){
                // A non-positive old time stores 0 with no position, so startRecordModuleTime can
                // still set a start point later.
                if(oldTime <= 0){
                    AppRunTimeConfig.setModuleTime(key,0);
                } else {
                    AppRunTimeConfig.setModuleTime(key,oldTime);
                    AppRunTimeConfig.setModuleStartPos(key, AppRunTimeConfig.APP_RUN_TIME_APPEND_POSITION);
                }
            }
        }
    }


    public void startRecordModuleTime(String key){
        if(TextUtils.isEmpty(key)){
            throw new IllegalArgumentException("the key has error!");
        }
        // Records the start point only when nothing or 0 is stored, so a module appended with
        // positive old time or already started keeps its value.
        if(0 >= AppRunTimeConfig.getModuleTime(key)) {
            AppRunTimeConfig.setModuleTime(key, getCurrentAppRunTime());
            AppRunTimeConfig.setModuleStartPos(key, AppRunTimeConfig.APP_RUN_TIME_START_POSITION);
        }
    }

    /**
     * @return the runtime of Key (UseTime)
     */
    public long getModuleTime(String key){
        if(TextUtils.isEmpty(key)){
            throw new IllegalArgumentException("the key has error!");
        }

        // The stored position decides how the stored value is read; an empty or unknown position
        // yields 0.
        String pos = AppRunTimeConfig.getModuleStartPos(key);

        long time = 0;
        long currentTime = getCurrentAppRunTime();

        if(AppRunTimeConfig.APP_RUN_TIME_APPEND_POSITION.equals(pos)){
            // Appended modules count the run time gained since the old app time was added plus
            // their own old time: total 30000, old app time 20000 and module time 4000 give 14000.
            time = currentTime - AppRunTimeConfig.getOldAppUsedTime() + AppRunTimeConfig.getModuleTime(key);
        } else if(pos.equals(AppRunTimeConfig.APP_RUN_TIME_START_POSITION)){
            // Started modules store the total at start, so a total of 30000 and a start of 25000
            // give 5000.
            time = currentTime - AppRunTimeConfig.getModuleTime(key);
        }
        return time;
    }

    /**
     * @return the current runtime of current App (UseTime)
     */
    public long getAppUsedTime(){
        // Each call also persists the updated total.
        return getCurrentAppRunTime();
    }

    /**
     * Refreshes the persisted total and reschedules itself every CYCLE_TIME on the main handler,
     * so the total advances while the process lives even if nothing else reads it; the listener
     * count is only logged.
     */
    private void handleUseTime(){
        if(mLogEnabled){
            Log.d(TAG, "AppRunTimeCallback mListeners size()" + mListeners.size());
        }
        long runTime = getCurrentAppRunTime();
        if(mLogEnabled){
            Log.d(TAG, "current time=" + runTime);
        }
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleUseTime();
            }
        }, CYCLE_TIME);
    }

    /**
     * Synchronized so concurrent callers do not add the same gap twice. Each call stores the
     * current elapsed realtime as the new reference and adds the gap since the previous one.
     */
    private synchronized long getCurrentAppRunTime(){
        long time = SystemClock.elapsedRealtime();
        long last = AppRunTimeConfig.getLastSystemElapsedRealtime();

        AppRunTimeConfig.setLastSystemElapsedRealtime(time);

        long diff = 0;
        // A stored 0 means no earlier reading, so nothing is added.
        if(0 == last){ // for the first startUp
            diff = 0;
        } else if(time >= last){//use last time
            diff = time - last ;
        } else {//on reboot
            // elapsedRealtime restarts from zero on boot, so a smaller value is taken as a reboot
            // and the whole time since boot is added: stored 90000 and now 4000 add 4000.
            diff = time;
        }

        long runTime = AppRunTimeConfig.getAppUsedTime() + diff;
        AppRunTimeConfig.setAppUsedTime(runTime);
        return runTime;
    }

    /**
     * setProtectTime is read as the run-time threshold in milliseconds; timeOutCallBack runs on
     * the registering thread if the threshold is already reached, otherwise later on the main
     * thread.
     */
    public interface AppRunTimeCallback{
        long setProtectTime();
        void timeOutCallBack();
    }
}
