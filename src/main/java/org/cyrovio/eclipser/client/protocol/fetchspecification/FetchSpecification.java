package org.cyrovio.eclipser.client.protocol.fetchspecification;

/**
 * Entry point for the fetch specifications that Collection.query takes.
 */
public final class FetchSpecification {
    private FetchSpecification() {
    }

    public static MetadataSpecification metadata() {
        // Returns a new instance on every call.
        return new MetadataSpecification();
    }
}
