/*
 * Builds an AndroidMediaProvider on a file named imported_media inside the app's private files
 * directory, handing its absolute path to the superclass constructor.
 */
package com.prividex.android.settings;

import android.content.Context;

import java.io.File;

public class ImportedMediaProvider extends AndroidMediaProvider
{
    private static final String FILENAME = "/imported_media";

    public ImportedMediaProvider(Context context)
    {
        super(ImportedMediaProvider.getFileName(context));
    }

    /**
     * Static because it runs inside the super() call, where instance methods cannot yet be used.
     * Example: with files directory D the result is D followed by /imported_media.
     */
    private static String getFileName(Context context)
    {
        File dataFolder = context.getFilesDir();
        String fileName = dataFolder.getAbsolutePath() + FILENAME;

        return(fileName);
    }
}
