/*
 * Lists the entries of /proc/self/fd synchronously and passes their count to the callback on the
 * caller's thread.
 */
package com.yy.base.fdutils;

import java.io.File;

/**
 * Counts the file descriptors this process holds open.
 */
public class FdsController {

    public interface CallBack<T> {
        void onSuccess(T data);
    }

    public static void getFilesNumber(CallBack<Integer> callBack) {
        callBack.onSuccess(new File("/proc/self/fd").list().length);
    }
}
