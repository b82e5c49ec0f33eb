/*
 * Holds version data: a phone type number, version number and name, a download URL and a string
 * array, all set and read through plain accessors.
 */
package com.elbelio.photo.idata;

/**
 * 版本信息
 */

public class VersionInfo {
	private int PhoneType, VersionNum;
	private String VersionName, DownUrl;
	private String[] Expression;

	public int getVersionNum() {
		return VersionNum;
	}

	public void setVersionNum(int versionNum) {
		VersionNum = versionNum;
	}

	public int getPhoneType() {
		return PhoneType;
	}

	public void setPhoneType(int phoneType) {
		PhoneType = phoneType;
	}

	public String getDownUrl() {
		return DownUrl;
	}

	public void setDownUrl(String downUrl) {
		DownUrl = downUrl;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to its elements show in this object.
	 */
	public String[] getExpression() {
		return Expression;
	}

	public void setExpression(String[] expression) {
		Expression = expression;
	}

	public String getVersionName() {
		return VersionName;
	}

	public void setVersionName(String versionName) {
		VersionName = versionName;
	}
}
