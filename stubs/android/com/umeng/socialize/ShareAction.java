// Stand-in for Umeng share (com.umeng.socialize): open() shows the share board (a list dialog of
// the display platforms) and hands the tapped one to the board callback. No platform client is
// on this device, so share() never shares: it reports onStart, then onError with the reason.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMImage media;
    private UMShareListener callback;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareBoardlistener boardListener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList = platforms;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public void share() {
        // With no callback set, this stub does nothing at all, whereas Umeng's ShareAction still
        // carries out the share without a listener.
        if (callback == null) return;
        callback.onStart(platform);
        String reason = !PlatformConfig.isConfigured(platform)
                ? platform + " is not configured"
                : platform + " is not installed on this device";
        callback.onError(platform, new IllegalStateException(reason));
    }

    public void open() {
        final SHARE_MEDIA[] platforms = displayList;
        String[] labels = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) labels[i] = platforms[i].toString();
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a board callback a tap does nothing here, whereas Umeng's share
                        // board then shares to the tapped platform itself.
                        if (boardListener != null) boardListener.onclick(new SnsPlatform(platforms[which]), platforms[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
