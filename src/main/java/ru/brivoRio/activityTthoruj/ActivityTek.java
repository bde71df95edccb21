/*
 * Points ContentListActivity at its asset; the base class handles everything else.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/razbor.json.
 */
public class ActivityTek extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/razbor.json";
    }
}
