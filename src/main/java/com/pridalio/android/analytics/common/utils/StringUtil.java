package com.pridalio.android.analytics.common.utils;

/**
 * 문자열 관련 유틸 클래스 입니다.
 */
public class StringUtil
{
    /**
     * null 이거나 길이가 0 인 문자열이면 true 를 반환한다.
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str)
    {
        // A string of spaces has nonzero length, so it counts as not empty.
        return str == null || str.length() == 0;
    }
}
