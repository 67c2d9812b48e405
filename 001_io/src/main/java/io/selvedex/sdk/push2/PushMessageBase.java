/*
 * Holds public mutable fields with non-null defaults, zero numbers and empty strings, so a message
 * reads as empty rather than null before its setters run. deepLinkUri is the only field without a
 * getter in this class.
 */
package io.selvedex.sdk.push2;

/**
 * Fields and getters shared by the local push messages BigTextMessage and BigPictureMessage. The
 * setters stay in the subclasses, so that a chain of them keeps the subclass type.
 */
public abstract class PushMessageBase {
    public long second = 0; // delay in seconds before the push is shown
    public int eventId = 0; // notification id and alarm request code
    public String title = "";
    public String contentText = "";
    public String summaryText = "";
    public String bigContentTitle = "";
    public String deepLinkUri = "";

    public long getSecond() {
        return second;
    }

    public int getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }

    public String getContentText() {
        return contentText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getBigContentTitle() {
        return bigContentTitle;
    }
}
