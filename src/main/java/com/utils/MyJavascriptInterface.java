package com.utils;

/** What a banner page may call: a click on the promoted package. */
public interface MyJavascriptInterface {
    /**
     * pn is the package whose store page opens; the others are passed as the banner row holds
     * them.
     */
    void onClick(String pn, String pn_, String pn_check);
}
