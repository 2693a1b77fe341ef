/*
 * Plain holder for a tag's id and title as StorageAgent stores them; a new item starts with id -1
 * and an empty title until it is filled in.
 */
package com.ixledex.songbook;

/**
 * One tag: a row of StorageAgent's List table.
 */
public class ListItem {
    private long listId = -1;
    private String title = "";

    public ListItem() {
    }

    public ListItem(long listId, String title) {
        this.listId = listId;
        this.title = title;
    }

    public long getListId() {
        return listId;
    }
    public void setListId(long listId) {
        this.listId = listId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
