/*
 * Starts a fresh empty path on the print service, discarding the path built so far.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.GeneralPath;

/** "beginPath()" for the print service */
public class BeginPathCommand extends DrawCommand {
    public void execute() throws Exception {
        mPrintService.mCurrentPath = new GeneralPath();
    }
}
