/*
 * A ContentListActivity whose only difference is the asset path returned below.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/chasty.json.
 */
public class ActivityTk extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/chasty.json";
    }
}
