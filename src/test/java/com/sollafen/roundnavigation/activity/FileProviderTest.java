package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void exportInDownloadIsSharedThroughTheProvider() {
        // The call RoundSelectorActivity.onExported makes; once it compiles, go through it.
        Context context = RuntimeEnvironment.getApplication();
        File export = new File(new File(context.getExternalFilesDir(null), "Download/"), "R1.gpx");
        Uri uri = FileProvider.getUriForFile(context, "com.sollafen.roundnavigation.provider", export);
        assertEquals("content://com.sollafen.roundnavigation.provider/download/R1.gpx", uri.toString());
    }
}
