/*
 * Carries the data for one payment order in nine string fields, covering the order ID, price,
 * seller and partner values and several keys, each exposed through a plain getter and setter with
 * no validation.
 */
package com.elbelio.photo.idata;

public class PayInfo {
	
	/**
	 * Every value, the price included, stays a string; nothing here parses or checks it, and an
	 * unset field reads back as null.
	 */
	private String OrderID, WXPartner, WXKey, PrivateKey, Partner, Seller, Price, MoneyToken, WXID;

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public String getWXPartner() {
		return WXPartner;
	}

	public void setWXPartner(String wXPartner) {
		WXPartner = wXPartner;
	}

	public String getWXKey() {
		return WXKey;
	}

	public void setWXKey(String wXKey) {
		WXKey = wXKey;
	}

	public String getPrivateKey() {
		return PrivateKey;
	}

	public void setPrivateKey(String privateKey) {
		PrivateKey = privateKey;
	}

	public String getPartner() {
		return Partner;
	}

	public void setPartner(String partner) {
		Partner = partner;
	}

	public String getSeller() {
		return Seller;
	}

	public void setSeller(String seller) {
		Seller = seller;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public String getMoneyToken() {
		return MoneyToken;
	}

	public void setMoneyToken(String moneyToken) {
		MoneyToken = moneyToken;
	}

	public String getWXID() {
		return WXID;
	}

	public void setWXID(String wXID) {
		WXID = wXID;
	}
	
}
