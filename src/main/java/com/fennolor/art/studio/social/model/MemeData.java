package com.fennolor.art.studio.social.model;

import java.util.List;

/**
 * The meme list of the app's server: its id and its memes.
 */
public class MemeData {

    private String id;
    private List<Meme> memes;

    public String getId() {
        return id;
    }

    public List<Meme> getMemes() {
        return memes;
    }
}
