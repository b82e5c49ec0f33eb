/*
 * Holds extra VIP purchase data: three integers (DefaultID, WXPay and IsSVIP) and four description
 * strings, each with a plain getter and setter and no checks.
 */
package com.elbelio.photo.idata;

/**
 * VIP购买其他信息
 */

public class VipBuyExtInfo {

    /**
     * The integers read as 0 until set, and the descriptions as null.
     */
    private int DefaultID, WXPay, IsSVIP;
    private String Des1, Des2, Des3, Des4;

    public String getDes1() {
        return Des1;
    }

    public void setDes1(String des1) {
        Des1 = des1;
    }

    public String getDes2() {
        return Des2;
    }

    public void setDes2(String des2) {
        Des2 = des2;
    }

    public int getDefaultID() {
        return DefaultID;
    }

    public void setDefaultID(int defaultID) {
        DefaultID = defaultID;
    }

    public String getDes3() {
        return Des3;
    }

    public void setDes3(String des3) {
        Des3 = des3;
    }

    public String getDes4() {
        return Des4;
    }

    public void setDes4(String des4) {
        Des4 = des4;
    }

    public int getWXPay() {
        return WXPay;
    }

    public void setWXPay(int wXPay) {
        WXPay = wXPay;
    }

    public int getIsSVIP() {
        return IsSVIP;
    }

    public void setIsSVIP(int isSVIP) {
        IsSVIP = isSVIP;
    }

}
