// Stand-in for the video SDK's checked exception (no registry serves that SDK).
package com.anvato.androidsdk.integration;

public class AnvatoSDKException extends Exception {
    public AnvatoSDKException(String message) {
        super(message);
    }
}
