/*
 * Stores a user's details as a LitePal entity, so its non-ignored fields map to table columns
 * saved and loaded through DataSupport. The three token fields are kept in memory only, and the
 * two upload token setters store the value after KeyBuilder.removeSegment, so their getters return
 * the changed string rather than the one passed in.
 */
package com.elbelio.photo.idata;

import com.elbelio.photo.iutil.KeyBuilder;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 用户信息
 */

public class UserInfo extends DataSupport {
    private int ID, IsExpired, IsReal, UserVip;
    private long Available;
    private String UserID, Word1, Word2;
    /**
     * The ignore flag covers all three fields declared next, so LitePal neither saves nor loads
     * them and a row read back from the database has them null.
     */
    @Column(ignore = true)
    private String AvailableToken, UpTokenVideo, UpTokenPic;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public long getAvailable() {
        return Available;
    }

    public void setAvailable(long available) {
        Available = available;
    }

    public String getUpTokenVideo() {
        return UpTokenVideo;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        // Stored after removeSegment, so setting and then getting does not give back the string
        // that was passed in.
        UpTokenVideo = KeyBuilder.removeSegment(upTokenVideo);
    }

    public String getUpTokenPic() {
        return UpTokenPic;
    }

    public void setUpTokenPic(String upTokenPic) {
        UpTokenPic = KeyBuilder.removeSegment(upTokenPic);
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getWord2() {
        return Word2;
    }

    public void setWord2(String word2) {
        Word2 = word2;
    }

    public int getIsExpired() {
        return IsExpired;
    }

    public void setIsExpired(int isExpired) {
        IsExpired = isExpired;
    }

    public String getWord1() {
        return Word1;
    }

    public void setWord1(String word1) {
        Word1 = word1;
    }

    public String getAvailableToken() {
        return AvailableToken;
    }

    public void setAvailableToken(String availableToken) {
        AvailableToken = availableToken;
    }

    public int getIsReal() {
        return IsReal;
    }

    public void setIsReal(int isReal) {
        IsReal = isReal;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }

}
