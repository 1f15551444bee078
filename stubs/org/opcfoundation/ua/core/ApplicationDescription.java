// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.LocalizedText;

/**
 * Only a name and two URIs; the OPC Foundation class adds type and discovery URLs.
 */
public class ApplicationDescription {

    private LocalizedText applicationName;
    private String applicationUri;
    private String productUri;

    public LocalizedText getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(LocalizedText applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationUri() {
        return applicationUri;
    }

    public void setApplicationUri(String applicationUri) {
        this.applicationUri = applicationUri;
    }

    public String getProductUri() {
        return productUri;
    }

    public void setProductUri(String productUri) {
        this.productUri = productUri;
    }
}
