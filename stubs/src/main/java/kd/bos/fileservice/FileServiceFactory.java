// Stand-in for the Kingdee Cosmic platform: hands out file services (files on local disk, the URL being the path).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return Files.newInputStream(url.startsWith("file:") ? Paths.get(java.net.URI.create(url)) : Paths.get(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
