/*
 * Plain mutable holder filled by the pages and read by IntentHelper to build file URIs. Because it
 * is Serializable, every field added to it must be serializable as well; today all fields are
 * strings or primitives.
 */
package org.soldenex.videomp3converter.entities;

import java.io.Serializable;

/**
 * One video to convert and its MP3 output. Paths end with a separator, so path + name is the
 * file. Status codes: 1 started, 2 in progress, 3 success, 4 failed, 5 stopped.
 */
public class VideoConversion implements Serializable {

    /**
     * Path and name are joined by plain concatenation: inputPath "/sdcard/Movies/" with inputName
     * "clip.mp4" gives "/sdcard/Movies/clip.mp4", so a path missing its trailing separator would
     * glue the folder and file names together.
     */
    private String inputPath, inputName, outputPath, outputName, log;
    private long duration;
    /**
     * A new object starts with status 0, which is none of the listed codes, and with
     * conversionFormatIndex 0.
     */
    private int status, conversionFormatIndex;

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setConversionFormatIndex(int conversionFormatIndex) {
        this.conversionFormatIndex = conversionFormatIndex;
    }
}
