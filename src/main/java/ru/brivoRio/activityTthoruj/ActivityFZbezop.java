/*
 * Supplies only the asset path; ContentListActivity does the reading, listing and navigation.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/contents.json.
 */
public class ActivityFZbezop extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/contents.json";
    }
}
