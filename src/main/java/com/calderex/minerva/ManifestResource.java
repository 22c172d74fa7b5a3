/*
 * Plain holder for one parsed manifest entry, filled by WebAppManifest.parseManifest.
 */
package com.calderex.minerva;

public class ManifestResource {
    String fileName;
    Long totalBytes;
    String checksum;
    Boolean skipNativeDownload;
}
