// Stand-in for the Kingdee Cosmic platform: temporary files for download/upload (kept on local disk).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {

    private Path dir;

    private synchronized Path target(String name) throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("standin-tempfile");
        }
        Path sub = Files.createDirectories(dir.resolve(UUID.randomUUID().toString()));
        return sub.resolve(Paths.get(name).getFileName().toString());
    }

    /** Saves the stream as a temporary file and returns its path, which serves as the URL. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            // The timeoutSeconds argument is ignored and the file is never removed. The platform's
            // temp file cache lets saved files expire after that timeout.
            Path file = target(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        try {
            Path file = target(name);
            Files.write(file, data);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(TempFileCache.toPath(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Path toPath(String url) {
        return url.startsWith("file:") ? Paths.get(java.net.URI.create(url)) : Paths.get(url);
    }
}
