/*
 * Drains the given stream into memory and decodes it as UTF-8. Call convert() only once, since the
 * stream is closed afterwards.
 */
package com.fentalix.controler.tools.extend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text and closes it.
 */
public class InputStream2String {
    private InputStream is;

    public InputStream2String(InputStream is) {
        this.is = is;
    }

    public String convert() throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails, so the caller must not reuse it.
            is.close();
        }
    }
}
