/*
 * Runs as a JUnit test so it can start the app under Robolectric. Blank lines and lines beginning
 * with '#' are skipped. A failing line throws and ends the run.
 */
package org.cocos2dx.start;

import android.content.Intent;

import com.talvaren.activity.demo.DemoActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: the manifest's launcher (ShenQi), then DemoActivity, printing each window's
 * view tree; then runs the script file named by -Dscript (see Host for its commands), printing what each
 * line does and what reaches the native game.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launchGame();
		host.launch(new Intent(host.app, DemoActivity.class), null);
		String script = System.getProperty("script");
		if (script != null) {
			for (String line : Files.readAllLines(Paths.get(script))) {
				// '#' marks a comment only in the first column; an indented '#' line is run as a
				// command.
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					host.run(line);
				}
			}
		}
	}
}
