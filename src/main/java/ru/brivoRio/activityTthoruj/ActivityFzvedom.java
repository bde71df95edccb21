/*
 * Overrides only contentFile; all list behaviour comes from ContentListActivity unchanged.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/fzchdod.json.
 */
public class ActivityFzvedom extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/fzchdod.json";
    }
}
