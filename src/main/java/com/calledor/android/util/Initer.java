/*
 * Runs start-up once per success: it fetches the home-page setting, pre-initialises the QbSdk web
 * engine, then restores saved cookies. Callers arriving mid-run are queued and notified with the
 * same result. A successful result is cached and replayed to later callers, while a failed one is
 * discarded so the next init call retries. It also holds a single object that callers can set,
 * read and clear.
 */
package com.calledor.android.util;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;
import com.calledor.android.server.HomePageInfo;

import java.util.ArrayList;
import java.util.List;

public class Initer {
    /**
     * Carries no fields; a non-null instance accompanies code 0.
     */
    public static class InitResult {
    }

    /**
     * Moves NO to ING to FINISH, and back to NO after a failure.
     */
    private static int ms_initState = Constant.INIT_STATE_NO;
    public  static int getInitState() {
        return ms_initState;
    }

    private static Object ms_data;
    public static void setInitingInfo(Object data) {
        ms_data = data;
    }
    public static void clearInitingInfo() {
        ms_data = null;
    }
    public static Object getInitingInfo() {
        return ms_data;
    }

    /**
     * The setting is requested first because CookieStore derives its domain from it. Cookies are
     * restored only after the engine's view init finishes, and the cookie step's result is
     * ignored, so success is always reported as code 0.
     */
    private static void initAsync(final Context context, final FinishListener<InitResult> listener) {
        HomePageInfo.requestSetting(context, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String msg, Object data) {
                // A non-zero code from the setting request is passed straight through, skipping
                // engine and cookie work.
                if (code != 0) {
                    listener.onFinish(code, msg, null);
                } else {

                    QbSdk.preInit(context.getApplicationContext(), new QbSdk.PreInitCallback() {
                        @Override
                        public void onViewInitFinished() {
                            CookieStore.load(context, new FinishListener<Object>() {
                                @Override
                                public void onFinish(int i, String s, Object o) {
                                    listener.onFinish(0, "", new InitResult());
                                }
                            });
                        }

                        // Only the view-init callback continues the chain.
                        @Override
                        public void onCoreInitFinished() {}
                    });

                }

            }
        });
    }
    /**
     * Listeners from init calls made while a run is in progress.
     */
    private static List<FinishListener<InitResult>> ms_initingListener = new ArrayList<FinishListener<InitResult>>();

    private static int ms_initCodeResult;
    private static String ms_initMsgResult;
    private static InitResult ms_initDataResult;
    public static void init(Context context, final FinishListener<InitResult> listener) {
        // A run is in progress: queue the listener instead of starting a second run.
        if (ms_initState == Constant.INIT_STATE_ING) {
            ms_initingListener.add(listener);
            return;
        }
        // Success is replayed without rerunning; after a failure the state resets and a fresh run
        // starts below.
        if (ms_initState == Constant.INIT_STATE_FINISH) {
            if (ms_initCodeResult == 0) {
                listener.onFinish(ms_initCodeResult, ms_initMsgResult, ms_initDataResult);
                return;
            }
            ms_initState = Constant.INIT_STATE_NO;
            ms_initingListener = new ArrayList<FinishListener<InitResult>>();
        }

        // do init
        ms_initState = Constant.INIT_STATE_ING;
        initAsync(context, new FinishListener<InitResult>() {
            @Override
            public void onFinish(int code, String s, InitResult initResult) {
                ms_initState = Constant.INIT_STATE_FINISH;
                ms_initCodeResult = code;
                ms_initMsgResult = s;
                ms_initDataResult = initResult;

                // The caller that started the run is notified first, then queued callers in
                // arrival order.
                listener.onFinish(code, s, initResult);
                for (FinishListener singleListener : ms_initingListener) {
                    singleListener.onFinish(code, s, initResult);
                }
                // The queue is done with; a later run starts a fresh one.
                ms_initingListener = new ArrayList<FinishListener<InitResult>>();
            }
        });
    }
}
