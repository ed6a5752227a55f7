/*
 * Event and sub-event name strings for tracking, grouped into four areas: message center, push
 * notifications, offers and alert messages. Each EVENT_ constant is followed by the SUB_EVENT_
 * names that belong under it, and the string values are what get recorded.
 */
package com.calvanor.calvanor.helpers;

public class TrackingEventConstants {



    /**
     * The message center sub-events below cover read, link tapped, displayed and received.
     */
    public static final String EVENT_MESSAGE_CENTER = "Message Center";

    public static final String SUB_EVENT_MESSAGE_READ = "Message Read";
    public static final String SUB_EVENT_MESSAGE_LINK_TAPPED = "Message Link Tapped";
    public static final String SUB_EVENT_MESSAGE_DISPLAYED = "Message Displayed";
    public static final String SUB_EVENT_MESSAGE_RECIEVED = "Message Received";

    /**
     * Push sub-events also include the user disabling pushes.
     */
    public static final String EVENT_PUSH_NOTIFICATION = "Push Notification";
    public static final String SUB_EVENT_PUSH_LINK_TAPPED = "Push Link Tapped";
    public static final String SUB_EVENT_PUSH_DISPLAYED = "Push Displayed";
    public static final String SUB_EVENT_PUSH_RECIEVED = "Push Received";
    public static final String SUB_EVENT_PUSH_DISABLED = "Push Disabled";

    /**
     * Offer sub-events include authorization of an offer.
     */
    public static final String EVENT_OFFER = "Offer";
    public static final String SUB_EVENT_OFFER_AUTHORIZED = "Offer Authorized";
    public static final String SUB_EVENT_OFFER_TAPPED = "Offer Tapped";
    public static final String SUB_EVENT_OFFER_DISPLAYED = "Offer Displayed";
    public static final String SUB_EVENT_OFFER_RECIEVED = "Offer Received";

    /**
     * Alert messages have no displayed sub-event, unlike the groups above.
     */
    public static final String EVENT_ALERT_MESSAGE = "Alert Message";
    public static final String SUB_EVENT_ALERT_MESSAGE_READ = "Alert Message Read";
    public static final String SUB_EVENT_ALERT_MESSAGE_LINK_TAPPED = "Alert Message Link Tapped";
    public static final String SUB_EVENT_ALERT_MESSAGE_RECIEVED = "Alert Message Received";

}
