// Stand-in for the Kingdee Cosmic platform: tells an OLAP reader to return dimension members as their number strings.
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
