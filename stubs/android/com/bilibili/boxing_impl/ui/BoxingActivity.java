// Stand-in for the Boxing image picker screen (com.bilibili.boxing_impl, a device picker). There is
// no gallery here, so the picks are the image paths in the string-list extra EXTRA_PICKS of its
// intent or, without it, the image files in the app's cache folder "boxing_picks", sorted by name,
// at most the config's max count (1 in single mode). None found: RESULT_CANCELED. With a crop
// option (single mode) the pick goes through BoxingCrop's handler first, from a headless fragment,
// and the Uri its onCropFinish gives is returned. The result is read with Boxing.getResult.
// Needs a manifest entry.
package com.bilibili.boxing_impl.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.model.config.BoxingCropOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BoxingActivity extends FragmentActivity {
    public static final String EXTRA_PICKS = "com.bilibili.boxing_impl.ui.BoxingActivity.picks";
    public static final String PICKS_FOLDER = "boxing_picks";
    private static final int REQUEST_CROP = 0x2b0;
    private static final String CROP_FRAGMENT = "boxing_crop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // recreated while cropping: the fragment waits for the crop
        Intent intent = getIntent();
        ArrayList<String> picks = intent.getStringArrayListExtra(EXTRA_PICKS);
        if (picks == null) picks = findPicks();
        int maxCount = Math.max(1, intent.getIntExtra(Boxing.EXTRA_MAX_COUNT, 1));
        while (picks.size() > maxCount) picks.remove(picks.size() - 1);
        if (picks.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri destination = intent.getParcelableExtra(Boxing.EXTRA_CROP_DESTINATION);
        if (destination != null && BoxingCrop.getInstance().hasCrop()) {
            CropFragment fragment = new CropFragment();
            getSupportFragmentManager().beginTransaction().add(fragment, CROP_FRAGMENT).commitNow();
            BoxingCrop.getInstance().onStartCrop(this, fragment, new BoxingCropOption(destination), picks.get(0), REQUEST_CROP);
        } else {
            finishWith(picks);
        }
    }

    private ArrayList<String> findPicks() {
        ArrayList<String> picks = new ArrayList<String>();
        File[] files = new File(getCacheDir(), PICKS_FOLDER).listFiles();
        if (files == null) return picks;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isFile() && name.matches(".*\\.(jpe?g|png|gif|webp|bmp)")) picks.add(file.getAbsolutePath());
        }
        return picks;
    }

    private void finishWith(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Boxing.EXTRA_RESULT, paths));
        finish();
    }

    void onCropResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CROP) return;
        Uri output = BoxingCrop.getInstance().onCropFinish(resultCode, data);
        if (output != null && output.getPath() != null) {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(output.getPath());
            finishWith(paths);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Headless fragment the crop screen is started from; hands its result to the activity. */
    public static class CropFragment extends Fragment {
        @Override
        @SuppressWarnings("deprecation")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (getActivity() instanceof BoxingActivity) {
                ((BoxingActivity) getActivity()).onCropResult(requestCode, resultCode, data);
            }
        }
    }
}
