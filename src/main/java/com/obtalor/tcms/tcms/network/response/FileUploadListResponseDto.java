/*
 * The answer of a multi-file upload, exposing the server's list of file infos beside the common
 * header.
 */
package com.obtalor.tcms.tcms.network.response;

import com.obtalor.tcms.tcms.network.datas.FileInfoData;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.List;

public class FileUploadListResponseDto extends ResponseDto {
    private List<FileInfoData> fileInfos;

    public List<FileInfoData> getFileInfos() {
        return fileInfos;
    }
}
