// Stand-in for the Kingdee Cosmic platform: the file (attachment) service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String url);
}
