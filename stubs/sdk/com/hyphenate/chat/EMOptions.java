/*
 * Stand-in for the Hyphenate chat SDK's EMOptions. The in-memory stand-in client keeps its login
 * for the life of the process and has no invitations or read/delivery receipts to send, so these
 * switches change nothing.
 */
package com.hyphenate.chat;

public class EMOptions {
    public void setAutoLogin(boolean autoLogin) {
    }

    public void setAcceptInvitationAlways(boolean accept) {
    }

    public void setRequireAck(boolean requireAck) {
    }

    public void setRequireDeliveryAck(boolean requireDeliveryAck) {
    }
}
