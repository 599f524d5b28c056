/*
 * Prepares the target file of a download, creating any missing parent folders first; an existing
 * file is left as it is.
 */
package com.fentalix.controler.tools.download;

import java.io.File;
import java.io.IOException;

public class DownloadFile {

    /**
     * Makes the folders of path and an empty file there.
     */
    public static File create(String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return file;
    }
}
