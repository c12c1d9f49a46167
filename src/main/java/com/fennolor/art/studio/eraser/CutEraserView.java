package com.fennolor.art.studio.eraser;

/**
 * The eraser panel as the draw view sees it: setUndoEnabled turns the undo button on or off,
 * setRedoEnabled the redo button.
 */
public interface CutEraserView {

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);
}
