/*
 * Collects integer result codes: fixed literals from 6001 to 6012, plus 10003, and four codes
 * derived from the size of EventType.getEventTypes() when the class initializes. The fixed codes
 * are compile-time constants, so callers get their values copied in at their own compile time. The
 * derived codes are computed once at class load and read through the static fields or their
 * getters.
 */
package com.velriren.sdk.business;

import java.util.List;

public final class ResultCodes {

    public static final int resultCode6001 = 6001;
    public static final int resultCode10003 = 10003;
    public static final int resultCode6002 = 6002;
    public static final int resultCode6003 = 6003;
    public static final int resultCode6005 = 6005;
    public static final int resultCode6006 = 6006;
    public static final int resultCode6008 = 6008;
    public static final int resultCode6009 = 6009;
    public static final int resultCode6010 = 6010;
    public static final int resultCode6011 = 6011;

    public static final int firstExtraCode;
    public static final int secondExtraCode;
    public static final int listSizeCode = EventType.getEventTypes().size();
    public static final int thirdExtraCode;
    public static final int notificationPermissionRequestCode = 6012;

    // The extra codes follow directly after the event type list.
    static {
        List list = EventType.getEventTypes();
        // Example: with 7 event types, listSizeCode is 7 and the three extra codes are 8, 9 and
        // 10. Adding an event type shifts all four codes.
        firstExtraCode = list.size() + 1;
        secondExtraCode = list.size() + 2;
        thirdExtraCode = list.size() + 3;
    }

    public static final int getFirstExtraCode() {
        return firstExtraCode;
    }

    public static final int getSecondExtraCode() {
        return secondExtraCode;
    }

    public static final int getListSizeCode() {
        return listSizeCode;
    }

    public static final int getThirdExtraCode() {
        return thirdExtraCode;
    }
}
