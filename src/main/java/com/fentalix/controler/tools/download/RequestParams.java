/*
 * Collects what AbsDownload.writeBody sends; the fields are package-private, so the download code
 * reads them directly while callers use the setters.
 */
package com.fentalix.controler.tools.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of a request: form fields (multipart once a file is added), or queryString sent as the raw
 * body with contentType (e.g. JSON). post and requestMethod choose the verb when the task does not.
 */
public class RequestParams {
    /**
     * Name and value pairs kept in insertion order, where the value is a String or a File.
     */
    List<Object[]> bodyParams = new ArrayList<Object[]>();
    boolean post;
    boolean hasFile;
    String requestMethod;
    String contentType;
    String queryString;

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
        // Once set, this stays set and switches the whole body to multipart.
        hasFile = true;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setQueryString(String queryString) {
        // When non-null, this takes precedence over every body parameter.
        this.queryString = queryString;
    }
}
