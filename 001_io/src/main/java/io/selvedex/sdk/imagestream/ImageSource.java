package io.selvedex.sdk.imagestream;

/**
 * Kinds of image URI that ImageDecoder can open, told apart by their prefix. resourceType is the
 * bare scheme name, which for DRAWABLE is also the resource type that getIdentifier looks up.
 * uriPrefix, scheme and prefix are that name followed by "://": ImageDecoder matches and strips
 * it, and callers put it before a resource id. UNKNOWN's "://" starts no real URI.
 */
public enum ImageSource {
    UNKNOWN(""),
    HTTP("http"),
    HTTPS("https"),
    DRAWABLE("drawable");

    public final String resourceType;
    public final String uriPrefix;
    public final String scheme;
    public final String prefix;

    ImageSource(String resourceType) {
        this.resourceType = resourceType;
        this.uriPrefix = resourceType + "://";
        // scheme and prefix hold the same string as uriPrefix.
        this.scheme = uriPrefix;
        this.prefix = uriPrefix;
    }
}
