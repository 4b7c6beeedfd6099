/*
 * Immutable chat participant that the ChatKit message list reads through the IUser getters; all
 * four fields are set once in the constructor.
 */
package com.dralezo.timeaccess;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * A chat participant for the FAQ chat.
 */
public class Author implements IUser {

    /**
     * avatar may be null, as in Connect's admin author.
     */
    private final String id, name, avatar;
    private final boolean online;

    public Author(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public String getAvatar() { return avatar; }
}
