/*
 * Holds the message, type, URL, button labels, cBackground, cText, intOpenExternal flag and event
 * name for one notification.
 */
package com.meldavel.androidtracker.models;

public class SPNotification {

    public String strMsg = "";
    public int intType = 0;
    public String strURL = "";
    public String strButtonAccept = "OK";
    public String strButtonCancel = "Cancel";
    public String cBackground;
    public String cText;
    public int intOpenExternal = 0;
    public String strFirebaseEventName = "notification_gold_bar";

    /**
     * Assigns all nine fields, so initializer defaults such as "OK" and "Cancel" never survive
     * construction; passing null keeps null.
     */
    public SPNotification(String strMsg, int intType, String strURL, String strButtonAccept, String strButtonCancel, String cBackground, String cText, int intOpenExternal, String strFirebaseEventName){
        this.strMsg = strMsg;
        this.intType = intType;
        this.strURL = strURL;
        this.strButtonAccept = strButtonAccept;
        this.strButtonCancel = strButtonCancel;
        this.cBackground = cBackground;
        this.cText = cText;
        this.intOpenExternal = intOpenExternal;
        this.strFirebaseEventName = strFirebaseEventName;

    }
}
