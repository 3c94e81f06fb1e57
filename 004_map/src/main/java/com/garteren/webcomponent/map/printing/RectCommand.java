/*
 * Holds a rectangle and, on execute, adds it to the print service's current path as a separate
 * subpath, narrowing the double values to float; nothing is drawn until a later stroke.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.Rectangle2D;

public class RectCommand extends DrawCommand
 {
   public RectCommand (double x, double y, double width, double height)
    {
      mX = x;
      mY = y;
      mWidth = width;
      mHeight = height;
    }

   public void execute() throws Exception
    {
      mPrintService.mCurrentPath.append ( new Rectangle2D.Float ( (float) mX, (float) mY, (float) mWidth, (float) mHeight), false);    
    }

   protected double mX;
   protected double mY;
   protected double mWidth;
   protected double mHeight;
 }
