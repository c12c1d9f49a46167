package com.fennolor.art.studio.text;

import android.graphics.Paint;

public class AlignmentUtil {

    /**
     * 0 for left, 1 for centre, 2 for right: the numbering TextEditFragment.applyAlignment takes.
     */
    public static int alignmentOf(Paint paint) {
        Paint.Align align = paint.getTextAlign();
        if (align == Paint.Align.CENTER) {
            return 1;
        }
        if (align == Paint.Align.RIGHT) {
            return 2;
        }
        return 0;
    }
}
