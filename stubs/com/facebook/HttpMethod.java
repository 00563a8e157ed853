// Stand-in for the Facebook SDK's com.facebook.HttpMethod (the method the code uses).
package com.facebook;

public enum HttpMethod {
    /**
     * Only DELETE here; the SDK's enum also has GET and POST.
     */
    DELETE
}
