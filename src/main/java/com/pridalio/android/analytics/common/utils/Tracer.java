/*
 * Sends the library's debug and error messages to the Android log at the matching level.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/**
 * 라이브러리의 로그를 android.util.Log 로 기록한다.
 */
public class Tracer
{
    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
