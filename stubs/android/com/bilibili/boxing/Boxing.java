// Stand-in for the Boxing image picker (com.bilibili.boxing, a device picker): starts the
// picker screen with the config in the intent and reads the media it returns.
package com.bilibili.boxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;

import java.util.ArrayList;

public class Boxing {
    public static final String EXTRA_MODE = "com.bilibili.boxing.Boxing.mode";
    public static final String EXTRA_MAX_COUNT = "com.bilibili.boxing.Boxing.max_count";
    public static final String EXTRA_CROP_DESTINATION = "com.bilibili.boxing.Boxing.crop_destination";
    /** Absolute paths of the picked images, in the picker's result intent. */
    public static final String EXTRA_RESULT = "com.bilibili.boxing.Boxing.result";

    private final BoxingConfig config;
    private Intent intent;

    private Boxing(BoxingConfig config) {
        this.config = config;
    }

    public static Boxing of(BoxingConfig config) {
        return new Boxing(config);
    }

    public Boxing withIntent(Context context, Class<?> cls) {
        intent = new Intent(context, cls);
        intent.putExtra(EXTRA_MODE, config.getMode().name());
        intent.putExtra(EXTRA_MAX_COUNT, config.getMaxCount());
        if (config.getCropOption() != null) {
            intent.putExtra(EXTRA_CROP_DESTINATION, config.getCropOption().getDestination());
        }
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * This stub reads the result as a list of path strings and wraps each in an ImageMedia, unlike
     * Boxing, which reads the picked media objects from the intent as parcelables.
     */
    public static ArrayList<BaseMedia> getResult(Intent data) {
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT);
        if (paths == null) return null;
        ArrayList<BaseMedia> medias = new ArrayList<BaseMedia>();
        for (String path : paths) medias.add(new ImageMedia(path));
        return medias;
    }
}
