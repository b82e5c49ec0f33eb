/*
 * Holds one note: an integer record ID plus content, title and post time kept as strings, each
 * read and written through a matching getter and setter without checks or conversion.
 */
package com.elbelio.photo.idata;

public class NoteInfo {
    private int RecID;
    private String Content, Title, PostTime;

    public int getRecID() {
        return RecID;
    }

    public void setRecID(int recID) {
        RecID = recID;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

}
