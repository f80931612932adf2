/*
 * Holds one application version record as plain mutable fields: a module name, a version string,
 * an apply time string, a description text and a force-update flag. Each value is read and written
 * only through its getter and setter, with no checks or conversions.
 */
package com.obtalor.tcms.tcms.network.datas;

public class AppInfoData {
    private String AppModule;            //애플리케이션 모듈
    private String AppVersion;            //애플리케이션 버전
    private String ApplyDt;                //적용 일시
    private String Contents;            //버전 설명
    /**
     * Reads false until setForceUpdate is called, while the string fields read null until set.
     */
    private boolean isForceUpdate;        //강제 업데이트 유무

    // getter
    public String getAppModule() {
        return AppModule;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public String getApplyDt() {
        return ApplyDt;
    }

    public String getContents() {
        return Contents;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }

    // setter
    public void setAppModule(String appModule) {
        AppModule = appModule;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public void setApplyDt(String applyDt) {
        ApplyDt = applyDt;
    }

    public void setContents(String contents) {
        Contents = contents;
    }

    public void setForceUpdate(boolean forceUpdate) {
        isForceUpdate = forceUpdate;
    }
}
