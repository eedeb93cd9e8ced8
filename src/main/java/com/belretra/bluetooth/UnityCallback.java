/*
 * Routes a text or JSON payload to one fixed GameObject method through
 * UnityPlayer.UnitySendMessage; the JSONObject overload sends the object's toString form, so both
 * overloads deliver the same string.
 */
package com.belretra.bluetooth;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * The Unity GameObject and method that one kind of message goes to.
 */
public class UnityCallback {
    private final String gameObjectName;
    private final String methodName;

    public UnityCallback(String gameObjectName, String methodName) {
        this.gameObjectName = gameObjectName;
        this.methodName = methodName;
    }

    public void send(String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }

    public void send(JSONObject message) {
        send(message.toString());
    }
}
