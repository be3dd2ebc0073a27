/*
 * HTTP logic that takes a URL and a destination file path, then runs through executeLogic.
 */
package com.beldevex.platform.shared.logics;

public interface HttpDownloadLogic extends HttpLogic {
    void setUrl(String url);

    void setDestinationFilePath(String destinationFilePath);

    Output executeLogic();

    interface Output extends HttpLogic.Output{}
}
