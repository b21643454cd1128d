package org.soldenex.videomp3converter.utils;

public class FileUtils {

    public static String[] allowedExts = new String[] { "3g2", "3gp", "3gpp", "avi", "flv", "m4v", "mkv", "mod", "mov", "mp4", "mpeg", "mpg", "mts", "mxf", "ts", "vob", "webm", "wmv", "wtv" };

    /**
     * Matches whole entries, ignoring case ("tsv" does not match "ts"); a null ext throws.
     */
    public static boolean isExtensionSupported(final String ext) {

        for (int i = 0; i < allowedExts.length; i++)
            if (ext.toLowerCase().equals(allowedExts[i].toLowerCase()))
                return true;
        return false;
    }

}
