/*
 * Holds the name and path of one firmware file found by a scan. It is Serializable, so it can be
 * put in an Intent or Bundle, and its setters store any value unchecked.
 */
package com.belterix.treeswitch.bean;

import java.io.Serializable;

/**
 * A firmware file found by FileScanActivity.
 */
public class FileScanBean implements Serializable {
    private String fileName;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
