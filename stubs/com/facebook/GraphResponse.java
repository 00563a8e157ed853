// Stand-in for the Facebook SDK's com.facebook.GraphResponse (the answer to a GraphRequest; the
// project's code does not read it).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
