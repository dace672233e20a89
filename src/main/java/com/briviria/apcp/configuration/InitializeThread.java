/*
 * Runs the APCP init request on a thread of its own. On success it stores the session token in
 * ClientProperties and marks SdkProperties initialized. An error answer or an exception is only
 * logged, and the token stays unset. Each initialize call starts another thread.
 */
package com.briviria.apcp.configuration;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.InitRequestContent;

public class InitializeThread extends Thread {

    public static void initialize() {
        new InitializeThread().start();
    }

    @Override
    public void run() {
        try {
            InitRequestContent content = new InitRequestContent(SdkProperties.getInitUrl());
            content.makeRequest();
            // A null error message counts as success.
            if (content.getErrorMessage() == null) {
                ClientProperties.setSessionToken(content.getSessionToken());
                SdkProperties.setInitialized(true);
                DeviceLog.debug("APCP initialized");
            } else {
                DeviceLog.debug("APCP initialize error: " + content.getErrorMessage());
            }
        } catch (Exception e) {
            DeviceLog.exception("InitializeThread", e);
        }
    }
}
