/*
 * Fills ContentListActivity's contentFile hook; loading and tapping behaviour is inherited
 * unchanged.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/prikaz387.json.
 */
public class ActivityPrikaz387 extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/prikaz387.json";
    }
}
