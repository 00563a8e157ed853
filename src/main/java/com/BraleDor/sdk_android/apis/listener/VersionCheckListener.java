package com.BraleDor.sdk_android.apis.listener;

/**
 * Outcome of an SDK version check. The invalid case carries the message, the download URL
 * and forceUpdate.
 */
public interface VersionCheckListener {

    /**
     * Gọi khi phiên bản SDK hợp lệ.
     */
    void onVersionValid();

    /**
     * Gọi khi phiên bản SDK không hợp lệ.
     *
     * @param message    Thông báo lỗi.
     * @param downloadUrl Đường dẫn tải bản cập nhật.
     * @param forceUpdate Trạng thái cập nhật bắt buộc của SDK.
     */
    void onVersionInvalid(String message, String downloadUrl, boolean forceUpdate);
}
