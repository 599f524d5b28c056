/*
 * Holds one tag's text plus an optional id, index, score and two flags. Every field is mutable,
 * and the no-arg constructor leaves the strings null, index 0 and both flags false.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A text tag shown in a tag bar.
 */
public class TextTag implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String text;
    private int index;
    private String serviceScore;
    private boolean inDistanceScope;
    private boolean selected;

    public TextTag() {
    }

    /**
     * Sets only the text; id, index, serviceScore and the flags keep their defaults.
     */
    public TextTag(String text) {
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getServiceScore() {
        return serviceScore;
    }

    public void setServiceScore(String serviceScore) {
        this.serviceScore = serviceScore;
    }

    public boolean isInDistanceScope() {
        return inDistanceScope;
    }

    public void setInDistanceScope(boolean inDistanceScope) {
        this.inDistanceScope = inDistanceScope;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected is a plain per-object flag, and setting one tag does not clear any other, so a
     * single choice must be kept by the caller.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
