/*
 * Gives ContentListActivity its asset path and inherits the whole list screen.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/tthor.json.
 */
public class ActivityTthOruj extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/tthor.json";
    }
}
