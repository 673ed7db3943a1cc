// Stand-in for HoloGraphLibrary's PieSlice (that library is not on Maven Central), written for this
// build from the app's calls: one slice of a PieGraph.
package com.echo.holographlibrary;

public class PieSlice {
    int color;
    int selectedColor;
    float value;
    String title;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
