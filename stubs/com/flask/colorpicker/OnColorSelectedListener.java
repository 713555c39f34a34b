// Small working replacement of the colour picker library's listener for this build: told of each tapped colour.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
