/*
 * Declares the HTTP layer the SDK sends through: plain requests, multipart uploads of files with
 * form fields, downloads into a directory, and cancelling everything in flight. Each reports
 * failure as NetworkError.
 */
package com.caltanix.sdk.network.engine;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 底层 HTTP 引擎。
 */
public interface NetworkEngine {

    /**
     * CGBi uses this for a JSON POST and reads only the status code from the response.
     */
    EngineResponse send(TransportHttpRequest request) throws NetworkError;

    EngineResponse upload(TransportHttpRequest request,
                          List<UploadFile> files,
                          Map<String, String> formFields,
                          ProgressCallback progress) throws NetworkError;

    File download(NetworkUrl url, File targetDirectory, String fileName, ProgressCallback progress)
            throws NetworkError;

    void cancelAllRequests();
}
