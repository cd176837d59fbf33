// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here).
// UnitySendMessage prints "UnitySendMessage(obj, method, msg)" to standard output and keeps each
// message; tests read them through the stand-in-only getSentMessages() and clear them with
// clearSentMessages(). currentActivity is the game's activity, set by UnityPlayerActivity.onCreate.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {

    /** One message sent to a game object: the object, the method called on it and its argument. */
    public static final class Message {
        public final String obj;
        public final String method;
        public final String msg;

        Message(String obj, String method, String msg) {
            this.obj = obj;
            this.method = method;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "UnitySendMessage(" + obj + ", " + method + ", " + msg + ")";
        }
    }

    public static volatile Activity currentActivity;

    private static final List<Message> MESSAGES = new ArrayList<>();

    private UnityPlayer() {
    }

    /**
     * Nothing reaches a game object here, unlike Unity, which calls the named method with msg on
     * that GameObject in the running scene.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        Message message = new Message(obj, method, msg);
        synchronized (MESSAGES) {
            MESSAGES.add(message);
        }
        System.out.println(message);
        System.out.flush();
    }

    // ---- stand-in only ----

    public static List<Message> getSentMessages() {
        synchronized (MESSAGES) {
            return Collections.unmodifiableList(new ArrayList<>(MESSAGES));
        }
    }

    public static void clearSentMessages() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }
}
