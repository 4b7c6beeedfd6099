package com.dralezo.timeaccess;

/**
 * One stored notification (title and body) shown in NotificationList.
 */
public class LogPojo {

    private String title;
    private String body;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }
}
