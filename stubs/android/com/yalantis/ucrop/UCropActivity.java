// Stand-in for uCrop's UCropActivity (com.yalantis:ucrop): with no crop UI, it copies the source
// image to the destination and returns RESULT_OK with the destination Uri (UCrop.getOutput), or
// UCrop.RESULT_ERROR with the failure (UCrop.getError). Needs a manifest entry.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            if (source == null || destination == null) throw new IllegalArgumentException("source and destination are needed");
            copy(source, destination);
            // Only the output Uri goes into the result in this stub, whereas uCrop's activity also
            // returns the crop aspect ratio and the output image width and height.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void copy(Uri source, Uri destination) throws IOException {
        InputStream in = "file".equals(source.getScheme())
                ? new FileInputStream(new File(source.getPath()))
                : getContentResolver().openInputStream(source);
        try {
            OutputStream out;
            if ("file".equals(destination.getScheme())) {
                File file = new File(destination.getPath());
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                out = new FileOutputStream(file);
            } else {
                out = getContentResolver().openOutputStream(destination);
            }
            if (in == null || out == null) throw new FileNotFoundException("cannot open " + source + " or " + destination);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            if (in != null) in.close();
        }
    }
}
