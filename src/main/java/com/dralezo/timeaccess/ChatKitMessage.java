/*
 * Immutable chat message whose id, author, text and time are read by ChatKit's MessagesListAdapter
 * through IMessage. Connect builds one for each message the server accepts.
 */
package com.dralezo.timeaccess;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

/**
 * One message of the FAQ chat.
 */
public class ChatKitMessage implements IMessage {

    private final String id, text;
    private final Author user;
    private final Date createdAt;

    public ChatKitMessage(String id, Author user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getText() { return text; }

    @Override
    public Author getUser() { return user; }

    @Override
    public Date getCreatedAt() { return createdAt; }
}
