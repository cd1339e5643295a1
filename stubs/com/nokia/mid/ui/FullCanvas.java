// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas that
// takes the whole screen. Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
