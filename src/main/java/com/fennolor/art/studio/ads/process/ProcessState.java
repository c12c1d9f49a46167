package com.fennolor.art.studio.ads.process;

/**
 * State of the startup load: 0 while it runs, 1 done, 2 failed.
 */
public class ProcessState {

    public static int loadState = 0;
}
