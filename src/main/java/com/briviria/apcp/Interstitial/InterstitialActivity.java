/*
 * Shows a full-screen interstitial for the location key passed in the launching intent. It draws a
 * frame, content (a GIF or still image), a frame button and a close button from files that the
 * InterstitialData returned by InterstitialManager for that key has already cached. onCreate
 * decodes the files for each supported orientation into fields once. startLayoutTheActivity then
 * picks the set for the current orientation, derives one scale ratio, and sizes and places every
 * view from the position data; an orientation change repeats only this layout step. The container
 * slides in and out along a direction set by the manager's animation type, and every exit goes
 * through closeInterstitial, which notifies the data object and finishes the activity.
 */
package com.briviria.apcp.Interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.R;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.TintableImageButton;
import com.briviria.apcp.properties.ClientProperties;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class InterstitialActivity extends Activity {

    protected ImageView frameBg;
    protected GifImageView content;
    protected ImageView frameButton;
    protected ImageView mask;
    protected TintableImageButton closeBtn;
    protected ImageView closeBtnImg;
    protected RelativeLayout containerLayout;

    protected InterstitialData mData;
    protected InterstitialPositionData mPositionData;
    /**
     * Multiplier from the position data's design units to screen pixels, set by
     * startLayoutTheActivity for the current orientation and applied to every size and offset.
     */
    protected float mFrameScaleRatio;
    protected Bitmap mCloseImg;
    protected Bitmap mContentImgP;
    protected Bitmap mContentImgL;
    protected Bitmap mFrameImgP;
    protected Bitmap mFrameImgL;
    protected GifDrawable mContentDrawable;
    protected GifDrawable mContentDrawableL;
    /**
     * True when the portrait content decoded as a GIF, so mContentDrawable is shown instead of
     * mContentImgP; mIsGifL plays the same role for landscape with mContentDrawableL.
     */
    protected boolean mIsGif;
    protected boolean mIsGifL;
    /**
     * Last orientation laid out, compared in onConfigurationChanged so that a configuration change
     * keeping the same orientation causes no re-layout.
     */
    protected int mOrientation;

    /**
     * Display size in pixels, refreshed on each layout and also used as the travel distance of the
     * slide animations.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * Slide durations in milliseconds for animateShowIn and animateShowOut.
     */
    final int SLIDE_IN_TIME = 500;
    final int SLIDE_OUT_TIME = 500;

    /**
     * Order matters here: the data is looked up before images are loaded, views are bound before
     * layout, and layout runs before animateShowIn because it fills in the screen size the
     * animation travels. Any exception, such as missing intent extras, is logged and the activity
     * closes as a non-click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setFullScreen();
            String locationKey = this.getIntent().getExtras().getString("locationKey");
            mData = InterstitialManager.getInstance().getInterstitialDataFromLocationKey(locationKey);
            setContentView(R.layout.activity_interstitival_view);

            frameBg = (ImageView) findViewById(R.id.FrameImg);
            content = (GifImageView) findViewById(R.id.ContentGifImg);
            frameButton = (ImageView) findViewById(R.id.FrameButton);
            mask = (ImageView) findViewById(R.id.Mask);
            closeBtn = (TintableImageButton) findViewById(R.id.CloseButton);
            closeBtnImg = (ImageView) findViewById(R.id.CloseButtonImage);
            closeBtn.setImageView(closeBtnImg);
            containerLayout = (RelativeLayout)findViewById(R.id.interstitial_parent);

            loadImagesIntoBitmaps();
            mOrientation = getResources().getConfiguration().orientation;
            startLayoutTheActivity(false);

            // The view event is sent only after loading and layout succeeded, so a failure above
            // skips it.
            AnalyticsManager.sendInterstitialViewEvent(ClientProperties.getGameId(), mData.interstitialId, mData.mActionLocationKey);
            animateShowIn();
        } catch (Exception e) {
            DeviceLog.exception("InterstitialActivity", e);
            closeInterstitial(false);
        }
    }

    /**
     * Slides the container from off-screen into place: type 1 enters from the top, 2 from the
     * left, 3 from the right, and any other value from the bottom. Touches on the window are
     * blocked until the animation ends, so neither the close button nor the content can be hit
     * mid-slide.
     */
    protected void animateShowIn(){
        Animation animation;
        switch(InterstitialManager.getInstance().getAnimationType()){
            case 1:
                animation = new TranslateAnimation(0,0,-mScreenHeight,0);
                break;
            case 2:
                animation = new TranslateAnimation(-mScreenWidth,0,0,0);
                break;
            case 3:
                animation = new TranslateAnimation(mScreenWidth,0,0,0);
                break;
            default:
                animation = new TranslateAnimation(0,0,mScreenHeight,0);
        }
        animation.setDuration(SLIDE_IN_TIME);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {}
            public void onAnimationRepeat(Animation anim) {}
            public void onAnimationEnd(Animation anim) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
        containerLayout.startAnimation(animation);
    }

    /**
     * Mirrors animateShowIn, so the container leaves toward the side it entered from. Only when
     * the slide ends are the container and mask hidden and the activity closed, so back and close
     * both play the animation before finishing.
     */
    protected void animateShowOut(){
        Animation animation;
        switch(InterstitialManager.getInstance().getAnimationType()){
            case 1:
                animation = new TranslateAnimation(0,0,0,-mScreenHeight);
                break;
            case 2:
                animation = new TranslateAnimation(0,-mScreenWidth,0,0);
                break;
            case 3:
                animation = new TranslateAnimation(0,mScreenWidth,0,0);
                break;
            default:
                animation = new TranslateAnimation(0,0,0,mScreenHeight);
        }
        animation.setDuration(SLIDE_OUT_TIME);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {}
            public void onAnimationRepeat(Animation anim) {}
            public void onAnimationEnd(Animation anim) {
                containerLayout.setVisibility(View.GONE);
                mask.setVisibility(View.GONE);
                closeInterstitial(false);
            }
        });
        containerLayout.startAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on resume so the navigation bar is hidden again when the activity returns.
        setFullScreen();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        // Layout re-runs only on a real orientation change; passing true keeps the close bitmap,
        // which both orientations share, from being set again.
        if(newOrientation != mOrientation){
            mOrientation = newOrientation;
            startLayoutTheActivity(true);
        }
    }

    /**
     * Back starts the slide-out instead of finishing at once; the activity finishes later from
     * animateShowOut's end callback.
     */
    @Override
    public void onBackPressed() {
        animateShowOut();
    }

    /**
     * Single exit path. A click first runs the data's click handling (analytics and opening the
     * action URL), then the data is told of the close. super.onBackPressed finishes the activity
     * directly, bypassing this class's override that would start another slide-out, and
     * overridePendingTransition(0, 0) removes the system exit transition.
     */
    protected void closeInterstitial(boolean isClick){
        DeviceLog.debug("closeInterstitial isClick: " + isClick);
        if(isClick){
            mData.clickOnInterstitial();
        }
        if(mData != null) {
            mData.closeInterstitial();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    public void setFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Closing goes through the slide-out, the same as back.
     */
    public void OnCloseButtonClicked(View v) {
        animateShowOut();
    }

    /**
     * Tapping the interstitial closes at once with isClick true, without the slide-out animation.
     */
    public void OnInterstitialsClicked(View v){
        closeInterstitial(true);
    }

    /**
     * Set the GIF into the ImageView as format of Drawable
     * @param imgPath the file path of the GIF
     * @return Success or not
     */
    private boolean setContentDrawable(String imgPath){
        try {
            // The result always lands in mContentDrawable, which loadImagesIntoBitmaps reads right
            // after the call. An IOException, for example when the file is not a GIF, makes the
            // caller fall back to a bitmap.
            mContentDrawable = new GifDrawable(imgPath);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Read Images into Bitmaps
     * @throws IOException
     */
    private void loadImagesIntoBitmaps() throws IOException {
        // Each path getter returns null when that image was never recorded, and the bitmap then
        // stays null. Only orientations the client supports are loaded, so the other orientation's
        // fields stay null or false.
        if(mData.getClosePath() != null){
            mCloseImg = BitmapFactory.decodeFile(mData.getClosePath());
        }

        //Landscape
        if(ClientProperties.isSupportLandscape()) {
            if(mData.getFrameLPath() != null) {
                mFrameImgL = BitmapFactory.decodeFile(mData.getFrameLPath());
            }
            if(mData.getContentLPath() != null) {
                if (!setContentDrawable(mData.getContentLPath())) {
                    // Content is not Gif
                    mContentImgL = BitmapFactory.decodeFile(mData.getContentLPath());
                    mIsGifL = false;
                } else{
                    mIsGifL = true;
                    // The landscape drawable is copied out before the portrait branch below,
                    // because setContentDrawable reuses mContentDrawable and would otherwise
                    // replace it.
                    mContentDrawableL = mContentDrawable;
                }
            }
        }
        //Portrait
        if(ClientProperties.isSupportPortrait()) {
            if(mData.getContentPPath() != null) {
                if (!setContentDrawable(mData.getContentPPath())) {
                    // Content is not Gif
                    mContentImgP = BitmapFactory.decodeFile(mData.getContentPPath());
                    mIsGif = false;
                } else{
                    // mContentDrawable now holds the portrait GIF, and this is what the portrait
                    // layout shows.
                    mIsGif = true;
                }
            }
            if(mData.getFramePPath() != null) {
                mFrameImgP = BitmapFactory.decodeFile(mData.getFramePPath());
            }
        }
    }

    /**
     * Layout the Components
     * @param isConfigChange true after an orientation change; the close button image is then not set again
     */
    private void startLayoutTheActivity(boolean isConfigChange){
        // Screen size is re-read on every call because width and height swap after a rotation,
        // e.g. 1080x1920 in portrait becomes 1920x1080 in landscape.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth =  displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;

        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            //Portrait
            frameBg.setImageBitmap(mFrameImgP);
            if(mIsGif){
                content.setImageDrawable(mContentDrawable);
            } else{
                content.setImageBitmap(mContentImgP);
            }
            // Portrait scaling fits the frame into a 9:16 box. On a screen at 9:16 or narrower,
            // the box height is width / 0.5625; otherwise it is the screen height. With a frame
            // 960 high, a 720x1600 screen gives 720 / 0.5625 = 1280, so the ratio is 1.333, and a
            // 1200x1920 screen gives 1920 / 960 = 2.0.
            mPositionData = mData.portraitPosition;

            //Calculate Ratio
            if (((float)mScreenWidth / (float)mScreenHeight) <= 0.5625f) {
                //Scale by Screen Width
                mFrameScaleRatio = ((float) mScreenWidth / 0.5625f) / mPositionData.frameSize.height();
            }
            else{
                //Scale by Screen Height
                mFrameScaleRatio = (float)mScreenHeight / mPositionData.frameSize.height() ;
            }
        } else{
            //Landscape
            frameBg.setImageBitmap(mFrameImgL);
            if(mIsGifL){
                content.setImageDrawable(mContentDrawableL);
            } else{
                content.setImageBitmap(mContentImgL);
            }
            // Landscape always fits the frame to the screen height, e.g. 1080 / 540 = 2.0 for a
            // frame 540 high.
            mPositionData = mData.landscapePosition;

            //Calculate Ratio
            mFrameScaleRatio = (float)mScreenHeight / mPositionData.frameSize.height();
        }

        DeviceLog.debug("ScreenWidth: " + mScreenWidth + ", ScreenHeight: " + mScreenHeight + ", FrameScaleRatio: " + mFrameScaleRatio  + ", Frame Height: " + frameBg.getLayoutParams().height);

        // Only on the first layout is the shared close bitmap set, since it does not depend on
        // orientation.
        if(isConfigChange == false) {
            closeBtnImg.setImageBitmap(mCloseImg);
        }

        //Layout the Components
        positionTheFrame();
        // positionTheFrame runs first because the close button and content read the frame's new
        // position and size. The frame button, like the frame, is centred on the screen rather
        // than on the frame.
        positionFrameButton();
        positionTheCloseBtn();
        positionTheContent();
    }

    /**
     * Scales the frame's design size by the ratio, centres it on the screen, then shifts it by the
     * scaled offset. With a 1080-wide screen, a 400-wide frame and a ratio of 2.0, width is 800
     * and x is (1080 - 800) / 2 = 140 plus offset.x * 2. The centring term uses integer division.
     */
    private void positionTheFrame() {
        int width = (int) (mFrameScaleRatio * mPositionData.frameSize.width());
        int height = (int) (mFrameScaleRatio * mPositionData.frameSize.height());

        frameBg.getLayoutParams().height = height;
        frameBg.getLayoutParams().width = width;
        frameBg.setX((mScreenWidth - width)/2 + mPositionData.frameOffset.x * mFrameScaleRatio);
        frameBg.setY((mScreenHeight - height)/2 + mPositionData.frameOffset.y * mFrameScaleRatio);
    }

    /**
     * Follows the frame's screen-centred rule, so the frame button's offset is measured from the
     * screen centre rather than from the frame.
     */
    private void positionFrameButton() {
        int width = (int) (mFrameScaleRatio * mPositionData.frameBtnSize.width());
        int height = (int) (mFrameScaleRatio * mPositionData.frameBtnSize.height());

        frameButton.getLayoutParams().height = height;
        frameButton.getLayoutParams().width = width;
        frameButton.setX((mScreenWidth - width)/2 + mPositionData.frameBtnOffset.x * mFrameScaleRatio);
        frameButton.setY((mScreenHeight - height)/2 + mPositionData.frameBtnOffset.y * mFrameScaleRatio);
    }

    /**
     * The close image is centred on the frame and shifted by the scaled offset. The touch target
     * is 1.5 times the image and shares its top-left corner, so it extends only to the right and
     * below; a 40x40 image gets a 60x60 button.
     */
    private void positionTheCloseBtn() {
        int imgWidth = (int) (mFrameScaleRatio * mPositionData.closeSize.width());
        int imgHeight = (int) (mFrameScaleRatio * mPositionData.closeSize.height());

        closeBtnImg.getLayoutParams().height = imgHeight;
        closeBtnImg.getLayoutParams().width = imgWidth;
        closeBtnImg.setX(frameBg.getX() + (frameBg.getLayoutParams().width - imgWidth)/2 + mPositionData.closeOffset.x * mFrameScaleRatio);
        closeBtnImg.setY(frameBg.getY() + (frameBg.getLayoutParams().height - imgHeight)/2 + mPositionData.closeOffset.y * mFrameScaleRatio);

        int btnWidth = (int) (imgWidth * 1.5);
        int btnHeight = (int) (imgHeight * 1.5);
        closeBtn.getLayoutParams().height = btnHeight;
        closeBtn.getLayoutParams().width = btnWidth;
        closeBtn.setX(closeBtnImg.getX());
        closeBtn.setY(closeBtnImg.getY());
    }

    /**
     * Centres the content on the frame's current position and size, then adds the scaled content
     * offset. This depends on positionTheFrame having already updated frameBg.
     */
    private void positionTheContent() {
        int width = (int) (mFrameScaleRatio * mPositionData.contentSize.width());
        int height = (int) (mFrameScaleRatio * mPositionData.contentSize.height());

        content.getLayoutParams().height = height;
        content.getLayoutParams().width = width;
        content.setX(frameBg.getX() + (frameBg.getLayoutParams().width - width)/2 + mPositionData.contentOffset.x * mFrameScaleRatio);
        content.setY(frameBg.getY() + (frameBg.getLayoutParams().height - height)/2 + mPositionData.contentOffset.y * mFrameScaleRatio);
    }
}
