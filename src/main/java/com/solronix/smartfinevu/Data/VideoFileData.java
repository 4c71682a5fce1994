/*
 * Holds one video entry's name, type, camera and size as plain fields, with no checks on set.
 */
package com.solronix.smartfinevu.Data;

/**
 * One recorded video in the dashcam's file list.
 */
public class VideoFileData {
    private String fileName;
    private String fileType;
    private int cameraType;    // 0 : front, 1 : rear
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long fileSize;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }

    public int getCameraType() { return cameraType; }
    public void setCameraType(int cameraType) { this.cameraType = cameraType; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
}
