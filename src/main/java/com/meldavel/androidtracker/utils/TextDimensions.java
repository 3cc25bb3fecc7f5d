package com.meldavel.androidtracker.utils;

/**
 * Width and height of a laid-out text, in pixels.
 */
public class TextDimensions {
    private float width;
    private float height;

    public TextDimensions() {
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
