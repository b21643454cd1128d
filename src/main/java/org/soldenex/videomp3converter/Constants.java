/*
 * Action names for the local broadcasts the conversion service sends to the app's screens.
 */
package org.soldenex.videomp3converter;

public class Constants {

    public static final String ACTION_CONVERSION_PROGRESS = "org.soldenex.videomp3converter.PROGRESS";

    public static final String ACTION_DEVICE_NOT_SUPPORTED = "org.soldenex.videomp3converter.DEVICE_NOT_SUPPORTED";
}
