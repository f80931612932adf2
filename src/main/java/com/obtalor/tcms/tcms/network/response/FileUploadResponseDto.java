/*
 * The answer of a single-file upload: the common header plus one file info.
 */
package com.obtalor.tcms.tcms.network.response;

import com.obtalor.tcms.tcms.network.datas.FileInfoData;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class FileUploadResponseDto extends ResponseDto {
    private FileInfoData fileInfo;

    public FileInfoData getFileInfo() {
        return fileInfo;
    }
}
