package com.velriren.sdk.business.push;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Nothing here is annotated for nullness, and the token is an untyped Object.
 */
public interface PushService {

    public void registerToken(Object token, Function1<? super Boolean, Unit> callback);

    public void subscribe(Function1<? super Map<String, ? extends Object>, Unit> callback);

    public void sendMessage(String topic, String message, Function1<Object, Unit> callback);
}
