/*
 * The answer of the initial authentication: the common header plus one AppInfoData object.
 */
package com.obtalor.tcms.tcms.network.response;

import com.obtalor.tcms.tcms.network.datas.AppInfoData;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class InitAuthResponseDto extends ResponseDto {
    private AppInfoData appInfo;

    public AppInfoData getAppInfo() {
        return appInfo;
    }
}
