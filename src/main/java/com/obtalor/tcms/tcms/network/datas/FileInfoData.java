/*
 * Two private fields with no accessors, so only reflection-based serialisation reads or writes
 * them.
 */
package com.obtalor.tcms.tcms.network.datas;

/**
 * An uploaded file as the server names it; handed to the page as JSON.
 */
public class FileInfoData {
    private String fileName;
    private String filePath;
}
