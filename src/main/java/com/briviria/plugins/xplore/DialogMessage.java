/*
 * Plain holder for one dialog's text, button labels, callback handler name and cancellable flag,
 * all set by one constructor.
 */
package com.briviria.plugins.xplore;

class DialogMessage {
    public String title;
    public String message;
    public String okStr;
    public String cancelStr;
    public String callbackHandler;
    public boolean cancellable;

    public DialogMessage(String title, String message, String okStr, String cancelStr, String callbackHandler, Boolean cancellable) {
        this.message = message;
        this.title = title;
        this.okStr = okStr;
        this.cancelStr = cancelStr;
        this.callbackHandler = callbackHandler;
        // Unboxes the Boolean, so a null argument throws NullPointerException.
        this.cancellable = cancellable;
    }
}
