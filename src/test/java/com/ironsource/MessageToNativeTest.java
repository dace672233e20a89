/*
 * Tests MessageToNative.fromJson. adId and command must both be present or a JSONException is
 * thrown. params is optional, comes back as a JSONObject, and is null when absent.
 */
package com.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageToNativeTest {

    @Test
    public void fromJsonReadsTheMessage() throws Exception {
        MessageToNative message = MessageToNative.fromJson("{\"adId\":\"ad1\",\"command\":\"load\",\"params\":{\"n\":2}}");
        assertEquals("ad1", message.getAdId());
        assertEquals("load", message.getCommand());
        assertEquals(2, message.getParams().getInt("n"));
        // A message without "params" still parses; getParams then returns null.
        assertNull(MessageToNative.fromJson("{\"adId\":\"ad1\",\"command\":\"show\"}").getParams());
    }

    @Test
    public void fromJsonRefusesAMessageWithoutAdIdOrCommand() {
        assertThrows(JSONException.class, () -> MessageToNative.fromJson("{\"command\":\"load\"}"));
        assertThrows(JSONException.class, () -> MessageToNative.fromJson("{\"adId\":\"ad1\"}"));
    }
}
