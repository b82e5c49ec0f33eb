/*
 * Describes one picked media file: its local path, the file name cut from that path, size, numeric
 * ID, duration and a selection flag that starts false and is changed with setSelect.
 */
package com.elbelio.photo.idata;

/**
 * 选择文件图片
 */

public class PicInfo {
	private String LocalPath, FileName;
	private long Size;
	private int ID, Duration;
	private boolean isSelect;

	public PicInfo() {
		super();
	}

	public PicInfo(int id, String localPath, long size, int duration) {
		super();
		this.LocalPath = localPath;
		// Takes the text after the last slash, so dir/a.jpg gives a.jpg; a path without a slash
		// stays whole, since lastIndexOf returns -1 and the substring starts at 0.
		this.FileName = localPath.substring(localPath.lastIndexOf("/") + 1);
		this.ID = id;
		this.Size = size;
		this.Duration = duration;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean select) {
		isSelect = select;
	}

	public String getLocalPath() {
		return LocalPath;
	}

	public void setLocalPath(String localPath) {
		LocalPath = localPath;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long size) {
		Size = size;
	}

	public int getDuration() {
		return Duration;
	}

	public void setDuration(int duration) {
		Duration = duration;
	}

}
