/*
 * Serializable export request that keeps the message as its title, together with the summary and
 * the source share service item.
 */
package app.model;

import app.ui.items.ShareServiceItem;

import java.io.Serializable;

public class ExportRequest implements Serializable{

    public ExportRequest(ShareServiceItem service, String message,
                         String summary, String attachFile) {
        this.title = message;
        this.summary = summary;
        this.source = service;
    }

    public String title;
    public String summary;

    public ShareServiceItem source;
}
