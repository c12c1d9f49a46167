package com.fennolor.art.studio.social.model;

import java.util.ArrayList;
import java.util.List;

/** The app's remote settings, read from the database's config node. */
public class Config {
    /** An update is offered when this is above the app's version code. */
    public int forceUpdateVersionCode;
    /** 1 = optional update (asked once per version), 2 = forced update. */
    public int forceUpdateStatus;
    public boolean leaderBoardActive;
    public String leaderBoardMaintenanceMessage;
    public List<HashTagCategory> hashTagCategory = new ArrayList<>();

    public Config() {
    }
}
