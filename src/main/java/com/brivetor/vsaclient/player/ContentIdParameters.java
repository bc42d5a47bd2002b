package com.brivetor.vsaclient.player;

// The key=value request parameter that names the content of a ContentIdSource.
public class ContentIdParameters {

    /**
     * Package-private, so classes of this package read the pair directly.
     */
    final String key;
    final String value;

    public ContentIdParameters(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
