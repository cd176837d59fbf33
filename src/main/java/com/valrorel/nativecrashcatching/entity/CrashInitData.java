/*
 * Holds the app and device fields sent with crash reports, all as strings. Most setters return
 * this so calls can be chained, while the adid, andid and did setters return void and those three
 * fields are left out of toString. Nested classes hold string constants for the event and bis
 * fields.
 */
package com.valrorel.nativecrashcatching.entity;

import java.io.Serializable;

/**
 * 初始化上报app数据结构
 */
public class CrashInitData implements Serializable {

    /**
     * Every field starts as an empty string rather than null, so a getter returns empty until its
     * setter runs; a setter given null stores null.
     */
    private String bis = "";
    private String event = "";
    private String appId = "";
    private String sdkv = "";
    private String gv = "";
    private String msg = "";
    private String uid = "";
    private String pname = "";
    private String cls = "";
    private String osv = "";
    private String ch = "";
    private String dn = "";
    private String ts = "";
    /**
     * doMain is one of the five fields, with appId, bis, ch and sdkv, that JavaCrashCatching
     * copies into the JSON block of each saved Java crash record.
     */
    private String doMain = "";
    private String adid = "";
    private String andid = "";
    private String did = "";

    public String getAdid() {
        return adid;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained; the same holds for
     * setAndid and setDid.
     */
    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getAndid() {
        return andid;
    }

    public void setAndid(String andid) {
        this.andid = andid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public CrashInitData() {
    }

    /**
     * Despite the name, this builds a new object on every call rather than returning a shared
     * instance.
     */
    public static CrashInitData getInstance() {
        return new CrashInitData();
    }


    public String getBis() {
        return bis;
    }

    /**
     * Returns this so calls chain, e.g.
     * CrashInitData.getInstance().setBis(bisType.GNapp).setEvent(eventType.AERR).
     */
    public CrashInitData setBis(String bis) {
        this.bis = bis;
        return this;
    }

    public String getEvent() {
        return event;
    }

    public CrashInitData setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public CrashInitData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getSdkv() {
        return sdkv;
    }

    public CrashInitData setSdkv(String sdkv) {
        this.sdkv = sdkv;
        return this;
    }

    public String getGv() {
        return gv;
    }

    public CrashInitData setGv(String gv) {
        this.gv = gv;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public CrashInitData setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public CrashInitData setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getPname() {
        return pname;
    }

    public CrashInitData setPname(String pname) {
        this.pname = pname;
        return this;
    }

    public String getCls() {
        return cls;
    }

    public CrashInitData setCls(String cls) {
        this.cls = cls;
        return this;
    }

    public String getOsv() {
        return osv;
    }

    public CrashInitData setOsv(String osv) {
        this.osv = osv;
        return this;
    }

    public String getCh() {
        return ch;
    }

    public CrashInitData setCh(String ch) {
        this.ch = ch;
        return this;
    }

    public String getDn() {
        return dn;
    }

    public CrashInitData setDn(String dn) {
        this.dn = dn;
        return this;
    }

    public String getTs() {
        return ts;
    }

    public CrashInitData setTs(String ts) {
        this.ts = ts;
        return this;
    }

    public String getDoMain() {
        return doMain;
    }

    public CrashInitData setDoMain(String doMain) {
        this.doMain = doMain;
        return this;
    }

    @Override
    public String toString() {
        // Prints fourteen fields; adid, andid and did are not included.
        return "CrashInitData{" +
                "bis='" + bis + '\'' +
                ", event='" + event + '\'' +
                ", appId='" + appId + '\'' +
                ", sdkv='" + sdkv + '\'' +
                ", gv='" + gv + '\'' +
                ", msg='" + msg + '\'' +
                ", uid='" + uid + '\'' +
                ", pname='" + pname + '\'' +
                ", cls='" + cls + '\'' +
                ", osv='" + osv + '\'' +
                ", ch='" + ch + '\'' +
                ", dn='" + dn + '\'' +
                ", ts='" + ts + '\'' +
                ", doMain='" + doMain + '\'' +
                '}';
    }

    /**
     * Constant strings callers can pass to setEvent; setEvent itself accepts any string and checks
     * nothing against these.
     */
    public static class eventType {
        public final static String AIAPERR = "aiaperr";
        public final static String CRASHERR = "crasherr";
        public final static String AERR = "err";
    }

    /**
     * Constant strings callers can pass to setBis; like setEvent, setBis accepts any string.
     */
    public static class bisType {
        public final static String GNapp = "gnapp";
        public final static String GNFX = "gnfx";
        public final static String HWAPP = "hwapp";
    }
}
