/*
 * Carries one message-board entry with its reply as a plain bean with no database base class,
 * unlike the DataSupport records beside it. PostTime stays a string, so no date parsing happens
 * here.
 */
package com.elbelio.photo.idata;

/**
 * 留言/反馈：内容、回复内容及颜色、发表时间
 */
public class MsgBoardInfo {
    private int RecID;
    private String Content;
    private String ReplyContent;
    /**
     * A color string; if it is in a form Color.parseColor reads, DialogUtils.parseColor turns it
     * into a color int with or without the leading '#'.
     */
    private String ReplyColor;
    private String PostTime;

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

    public String getReplyContent() {
        return ReplyContent;
    }

    public void setReplyContent(String replyContent) {
        ReplyContent = replyContent;
    }

    public String getReplyColor() {
        return ReplyColor;
    }

    public void setReplyColor(String replyColor) {
        ReplyColor = replyColor;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }
}
