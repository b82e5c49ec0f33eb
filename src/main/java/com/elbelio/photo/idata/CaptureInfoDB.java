/*
 * Holds one capture record as a LitePal row: the DataSupport base lets an instance be saved and
 * queried, while the getters and setters only copy the four fields in and out without any checks.
 */
package com.elbelio.photo.idata;

import org.litepal.crud.DataSupport;

/**
 * 入侵抓拍记录：照片路径、抓拍时间（毫秒）、输入的错误密码
 */
public class CaptureInfoDB extends DataSupport {
    private int ID;
    private String Path;
    private long Time;
    private String Name;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
