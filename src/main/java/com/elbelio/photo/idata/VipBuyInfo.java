/*
 * Describes one VIP purchase option through twelve string fields covering the ID, title, summary,
 * price, sale, storage figures, days, user VIP end and amount, each exposed through a plain getter
 * and setter.
 */
package com.elbelio.photo.idata;

/**
 * VIP购买列表
 */

public class VipBuyInfo {

	/**
	 * Every value is kept as a string exactly as set, numeric-looking ones such as price, days and
	 * storage included; nothing here parses or checks them, so any arithmetic has to convert
	 * first, and an unset field reads back as null.
	 */
	private String VipID, VipTitle, VipSummary, VipVision, VipPrice, VipSale, NowStorage, BuyStorage, Days, Storage,
			UserVipEnd, Amount;

	public String getVipID() {
		return VipID;
	}

	public void setVipID(String vipID) {
		VipID = vipID;
	}

	public String getVipTitle() {
		return VipTitle;
	}

	public void setVipTitle(String vipTitle) {
		VipTitle = vipTitle;
	}

	public String getVipSummary() {
		return VipSummary;
	}

	public void setVipSummary(String vipSummary) {
		VipSummary = vipSummary;
	}

	public String getVipVision() {
		return VipVision;
	}

	public void setVipVision(String vipVision) {
		VipVision = vipVision;
	}

	public String getVipPrice() {
		return VipPrice;
	}

	public void setVipPrice(String vipPrice) {
		VipPrice = vipPrice;
	}

	public String getVipSale() {
		return VipSale;
	}

	public void setVipSale(String vipSale) {
		VipSale = vipSale;
	}

	public String getNowStorage() {
		return NowStorage;
	}

	public void setNowStorage(String nowStorage) {
		NowStorage = nowStorage;
	}

	public String getBuyStorage() {
		return BuyStorage;
	}

	public void setBuyStorage(String buyStorage) {
		BuyStorage = buyStorage;
	}

	public String getDays() {
		return Days;
	}

	public void setDays(String days) {
		Days = days;
	}

	public String getStorage() {
		return Storage;
	}

	public void setStorage(String storage) {
		Storage = storage;
	}

	public String getUserVipEnd() {
		return UserVipEnd;
	}

	public void setUserVipEnd(String userVipEnd) {
		UserVipEnd = userVipEnd;
	}

	public String getAmount() {
		return Amount;
	}

	public void setAmount(String amount) {
		Amount = amount;
	}

}
