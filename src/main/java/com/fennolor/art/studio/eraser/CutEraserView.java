package com.fennolor.art.studio.eraser;

/**
 * The eraser panel as the draw view sees it: t turns the undo button on or off, C the redo
 * button.
 */
public interface CutEraserView {

    void t(boolean enabled);

    void C(boolean enabled);
}
