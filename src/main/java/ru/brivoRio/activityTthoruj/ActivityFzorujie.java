/*
 * Names its asset for ContentListActivity, which loads, lists and opens the entries.
 */
package ru.brivoRio.activityTthoruj;

/**
 * Drawer reading screen over json/content/fzorujie.json.
 */
public class ActivityFzorujie extends ContentListActivity {

    @Override
    protected String contentFile() {
        return "json/content/fzorujie.json";
    }
}
