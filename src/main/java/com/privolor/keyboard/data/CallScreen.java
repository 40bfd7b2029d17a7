package com.privolor.keyboard.data;

import java.io.Serializable;

/**
 * A call screen of the server's catalogue: resources is the URL of its video.
 */
public class CallScreen implements Serializable {
    private String shortname;
    private String resources;
    private String preview;
    private String previewVideo;

    public String getShortname() {
        return shortname;
    }

    public String getResources() {
        return resources;
    }

    public String getPreview() {
        return preview;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }
}
