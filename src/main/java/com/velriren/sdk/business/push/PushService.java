package com.velriren.sdk.business.push;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Nothing here is annotated for nullness, and the row id is an untyped Object.
 */
public interface PushService {

    public void delete(Object id, Function1<? super Boolean, Unit> callback);

    public void queryOldest(Function1<? super Map<String, ? extends Object>, Unit> callback);

    public void insert(String path, String data, Function1<Object, Unit> callback);
}
