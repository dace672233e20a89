/*
 * Parses an interstitial's layout JSON into Android Rect and Point values. initWithJSonObject
 * reads eight objects, a size and an offset for each of frame, frame button, close button and
 * content. Each size goes through the size helper and each offset through offset.
 */
package com.briviria.apcp.Interstitial;

import android.graphics.Point;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sizes and offsets of an interstitial's parts, in the frame image's pixels:
 * a size is {"width":w,"height":h}, an offset from the centre is {"x":x,"y":y}
 */
public class InterstitialPositionData {
    public Rect frameSize;
    public Point frameOffset;
    public Rect frameBtnSize;
    public Point frameBtnOffset;
    public Rect closeSize;
    public Point closeOffset;
    public Rect contentSize;
    public Point contentOffset;

    /**
     * All eight keys must be present with integer fields. A missing key or field throws
     * JSONException, and no partial object is returned.
     */
    public static InterstitialPositionData initWithJSonObject(JSONObject json) throws JSONException {
        InterstitialPositionData data = new InterstitialPositionData();
        data.frameSize = size(json.getJSONObject("frameSize"));
        data.frameOffset = offset(json.getJSONObject("frameOffset"));
        data.frameBtnSize = size(json.getJSONObject("frameBtnSize"));
        data.frameBtnOffset = offset(json.getJSONObject("frameBtnOffset"));
        data.closeSize = size(json.getJSONObject("closeSize"));
        data.closeOffset = offset(json.getJSONObject("closeOffset"));
        data.contentSize = size(json.getJSONObject("contentSize"));
        data.contentOffset = offset(json.getJSONObject("contentOffset"));
        return data;
    }

    private static Rect size(JSONObject json) throws JSONException {
        // Anchored at 0,0 so that width() and height() give the size: {"width":640,"height":480}
        // becomes Rect(0, 0, 640, 480).
        return new Rect(0, 0, json.getInt("width"), json.getInt("height"));
    }

    private static Point offset(JSONObject json) throws JSONException {
        // E.g. {"x":-20,"y":10} becomes Point(-20, 10).
        return new Point(json.getInt("x"), json.getInt("y"));
    }
}
