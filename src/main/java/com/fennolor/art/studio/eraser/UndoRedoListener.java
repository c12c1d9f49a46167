/*
 * Callbacks for undo and redo; DrawView's version moves strokes between its lists.
 */
package com.fennolor.art.studio.eraser;

public interface UndoRedoListener {

    void onUndo();

    void onRedo();
}
