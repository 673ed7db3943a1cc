// Stand-in for HoloGraphLibrary's Bar (that library is not on Maven Central), written for this
// build from the app's calls: one bar of a BarGraph.
package com.echo.holographlibrary;

public class Bar {
    float value;
    String valueString;
    int color;
    int selectedColor;
    int labelColor;
    String name;

    public void setValue(float value) {
        this.value = value;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setName(String name) {
        this.name = name;
    }
}
