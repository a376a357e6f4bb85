/*
 * Bound service that tells other processes how many file descriptors this process holds. A client
 * binds, sends a message with code MSG_FROM_CLIENT and a replyTo Messenger, and the handler asks
 * FdsController for the count. The callback sends back a copy of the request, with the count in
 * its data under FD_COUNT_KEY and its code changed to MSG_TO_CLIENT.
 */
package com.yy.perfcat;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.yy.base.fdutils.FdsController;

/**
 * Description:
 * 跨进程文件描述符数量服务端
 */
public class FDMessengerServer extends Service {


    private static final String TAG = "FDMessengerServer";
    /**
     * Request and reply codes must match the values the client uses.
     */
    private static final int MSG_FROM_CLIENT = 0x10001;
    private static final int MSG_TO_CLIENT = 0x10002;
    private static final String ACTION = "perfcat.action.fd";
    private static final String FD_COUNT_KEY = "fdCount";

    @SuppressLint("HandlerLeak")
    private Messenger mMessenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(final Message msgfromClient) {
            if (msgfromClient.what == MSG_FROM_CLIENT) {
                // The request is copied because the Looper recycles the original after
                // handleMessage returns, while the callback may run later.
                final Message msgToClient = Message.obtain(msgfromClient);
                // The reply target is captured now for the same reason; if it is null, the reply
                // is only logged and never sent.
                final Messenger replyTo = msgfromClient.replyTo;
                FdsController.getFilesNumber(new FdsController.CallBack<Integer>() {
                    @Override
                    @SuppressLint("LogUsage")
                    public void onSuccess(Integer data) {
                        try {
                            Log.i(TAG, "返回给客户端,data = " + data);
                            Bundle toClientData = new Bundle();
                            toClientData.putInt(FD_COUNT_KEY, data);
                            if (msgToClient != null && replyTo != null) {
                                Log.i(TAG, "真正返回给客户端");
                                msgToClient.setData(toClientData);
                                // The code is overwritten so the client can tell the reply from
                                // its own request.
                                msgToClient.what = MSG_TO_CLIENT;
                                replyTo.send(msgToClient);
                            } else {
                                Log.i(TAG, "获取fd异常 msgToClient::" + (msgToClient != null) + ", msgfromClient.replyTo != null" + (replyTo != null));
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "获取fd异常", e);
                        }
                    }

                });
            }
            // Messages with any other code get no reply.
            super.handleMessage(msgfromClient);
        }
    });

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the binder of this one Messenger, so all clients share a single handler.
        return mMessenger.getBinder();
    }
}
