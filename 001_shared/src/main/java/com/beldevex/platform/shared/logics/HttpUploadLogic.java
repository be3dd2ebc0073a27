/*
 * HTTP logic that sends a local file to a URL, with the method limited to PUT or POST by
 * HttpPutPostMethodTypes.
 */
package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.enums.HttpPutPostMethodTypes;

public interface HttpUploadLogic extends HttpLogic {
    void setUrl(String url);

    void setFileToUploadPath(String fileToUploadPath);

    void setMethod(HttpPutPostMethodTypes method);
    
    Output executeLogic();

    interface Output extends HttpLogic.Output{}
}
