/*
 * Binds to FDMessengerServer under Robolectric and sends it requests through a Messenger,
 * collecting every reply the client handler receives into a shared list. Each request is followed
 * by idling the main looper, so replies arrive before the assertions read the list.
 */
package com.yy.perfcat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FDMessengerServerTest {

    private final List<int[]> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Records what, the echoed arg1 and the fdCount value, so each reply can be matched to
            // its request.
            replies.add(new int[] {msg.what, msg.arg1, msg.getData().getInt("fdCount")});
        }
    });

    private void ask(Messenger server, int arg1, Messenger replyTo) throws Exception {
        Message msg = Message.obtain(null, 0x10001, arg1, 0);
        msg.replyTo = replyTo;
        server.send(msg);
        // Runs the queued main-looper messages so the server's reply, if any, is handled before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersWithOpenFdCountOnlyWhenReplyToIsSet() throws Exception {
        Intent intent = new Intent("perfcat.action.fd");
        FDMessengerServer service = Robolectric.buildService(FDMessengerServer.class, intent).create().get();
        Messenger server = new Messenger(service.onBind(intent));

        // Without replyTo the server has nowhere to answer, so the list must stay empty.
        ask(server, 1, null);
        assertEquals(0, replies.size());

        ask(server, 2, client);
        // Two extra streams stay open during request 3, so its count should exceed request 2's by
        // exactly two.
        try (FileInputStream a = new FileInputStream("pom.xml"); FileInputStream b = new FileInputStream("pom.xml")) {
            ask(server, 3, client);
        }
        assertEquals(2, replies.size());
        assertEquals(0x10002, replies.get(0)[0]);
        assertEquals(2, replies.get(0)[1]);
        assertEquals(3, replies.get(1)[1]);
        assertEquals(replies.get(0)[2] + 2, replies.get(1)[2]);
    }
}
