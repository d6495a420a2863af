// Stand-in for the host platform's file service: a URL names a file under the folder of setting
// fileservice.root (the current folder by default).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileService {

    public void download(String url, OutputStream out, String userAgent) {
        try {
            Files.copy(Paths.get(System.getProperty("fileservice.root", "."), url), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
