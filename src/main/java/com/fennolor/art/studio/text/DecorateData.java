package com.fennolor.art.studio.text;

import java.io.Serializable;

/**
 * What a decoration on the canvas (a sticker or a text) stores about itself.
 */
public class DecorateData implements Serializable {
}
