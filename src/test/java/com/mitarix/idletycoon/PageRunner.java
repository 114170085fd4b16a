package com.mitarix.idletycoon;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays the page's part: each line of the calls file named by -Dcalls is a
 * plug-in call, {"pluginId", "methodName", "options"}, or {"pause": true} to pause the activity.
 * Prints each message the bridge sends back to the page, one line each.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRunner {
    @Test
    public void run() throws Exception {
        Page page = Page.launch();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            if (call.optBoolean("pause")) {
                page.controller.pause();
            } else {
                page.post(call.getString("pluginId"), call.getString("methodName"),
                    call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options"));
            }
            page.settle();
            List<JSONObject> sent = page.sent();
            for (; printed < sent.size(); printed++) System.out.println(sent.get(printed));
        }
    }
}
