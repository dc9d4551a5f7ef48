package com.beltevik.lansator.data;

import com.beltevik.lansator.Magic;
import com.beltevik.lansator.UploadLansatorTask;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.messaging.MessType;
import com.beltevik.lansator.messaging.MessageType;

/**
 * Represents a message in the messaging and notification system.
 */
public class Message {


    /**
     * Who is sending it
     */
    private String sender;

    /**
     * When it was sent in epoch seconds
     */
    private int date;

    /**
     * The unique id of the message
     */
    private String key;

    /**
     * The text body of the message
     */
    private String textBody;

    /**
     * The composite key of the Lansator
     */
    private String uid;

    /**
     * The id of the lansator
     */
    private String lansatorId;

    /**
     * The url to the Lansator thumbnail
     */
    private String thumb;

    /**
     * The type of the message
     */
    private MessageType messageType = MessageType.MESSAGE;


    /**
     * If this meessage was sent by the user
     */
    private boolean ownMessage;

    /**
     * The common part of the URL to the original file
     */
    private String path;

    /**
     * The mesage type again
     */
    private MessType messType = MessType.INFORMATION;

    /**
     * If this is a Lansator
     */
    private boolean lansator = false;

    private Magic magic = null;

    /**
     * The associated feed item if any
     */
    private FeedItem feedItem = null;

    /**
     * The lansator task for this message itthere is one
     */
    private UploadLansatorTask uploadLansatorTask = null;


    /**
     * Epoch seconds held in an int. Widen to long before scaling to milliseconds, because 1000 *
     * date overflows int.
     */
    public int getDate() {
        return date;
    }

    /**
     * Null unless a feed item was attached with setFeedItem.
     */
    public FeedItem getFeedItem() {
        return feedItem;
    }

    /**
     * The lansator id is kept apart from uid, which holds the composite key. Callers must pick the
     * one they need.
     */
    public String getLansatorId() {
        return lansatorId;
    }

    /**
     * Returns the unique message key.
     */
    public String getK() {
        return key;
    }

    public Magic getMagic() {
        return magic;
    }

    /**
     * Defaults to INFORMATION. It is set independently of messageType, and nothing here keeps the
     * two consistent.
     */
    public MessType getMessType() {
        return messType;
    }

    /**
     * Defaults to MESSAGE until setMessageType is called.
     */
    public MessageType getMessageType() {
        return messageType;
    }

    public String getSender() {
        return sender;
    }

    public String getTextBody() {
        return textBody;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * Returns the composite key stored in uid, not the lansator id.
     */
    public String getU() {
        return uid;
    }

    /**
     * Null unless an upload task was attached to this message.
     */
    public UploadLansatorTask getUploadLansatorTask() {
        return uploadLansatorTask;
    }

    /**
     * Defaults to false and is not derived from lansatorId. It changes only through setLansator.
     */
    public boolean isLansator() {
        return lansator;
    }

    public boolean isOwnMessage() {
        return ownMessage;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setFeedItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public void setLansator(boolean lansator) {
        this.lansator = lansator;
    }

    public void setLansatorId(String lansatorId) {
        this.lansatorId = lansatorId;
    }

    public void setK(String key) {
        this.key = key;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    public void setMessType(MessType messType) {
        this.messType = messType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setOwnMessage(boolean ownMessage) {
        this.ownMessage = ownMessage;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setU(String uid) {
        this.uid = uid;
    }

    public void setUploadLansatorTask(UploadLansatorTask uploadLansatorTask) {
        this.uploadLansatorTask = uploadLansatorTask;
    }
}
