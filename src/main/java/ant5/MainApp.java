/*
 * Plays a short frame animation on a 240x192 canvas, where each frame is a set of PNG resources
 * drawn at fixed positions. A Timer fires every 300 ms after a 1 s delay. Its first tick loads
 * every image of the current group under a shared lock, while the canvas shows a curtain-style
 * progress bar. Later ticks advance the frame index, and the canvas reads that index, the image
 * table and the positions under the same lock to draw the current frame.
 */
package ant5;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;



public class MainApp extends MIDlet implements CommandListener{
	private final String oPathString 	= "/ant5/";
	private final int MAXFRAME = 256;
	private final int MAXPIC = 256;

	private final int BASEX	= 0;
	private final int BASEY = 0;
	private final int MAXLOOP = 20;

	private final int oInterval = 300;
	private final int oWidth = 240;
	private final int oHeight = 192;

	private int oLoadedFrame = 0;
	private boolean oShowProgress = false;
	private Object oSyncLock = new Object();

	private int oLoop = 0;
	private int oGroupSeq = 0;
	private int oFrameSeq = 0;
	private AniCanvas oAniCanvas;
	private Timer oTimer;
	private AniTimerTask oTask;

	private int oGroupTotal = 1;
	/**
	 * Frame count for each group; it must match the number of frame rows in oPictures for that
	 * group, since both loading and painting index by it.
	 */
	private int oFrameTotal[] = {29};

	// per group, per frame: picture positions {x, y}, terminated by {-1, -1}
	private int oPictures[][][][] = {
		{
			{{0,0},{-1,-1}}
			,{{ 0x84,0x3d},{ 0x41,0x5d},{ 0x60,0x61},{-1,-1}}
			,{{-1,-1}}
			,{{-1,-1}}
			,{{ 0x41,0x3d},{-1,-1}}
			,{{ 0x69,0x3f},{ 0x6f,0x88},{-1,-1}}
			,{{ 0x86,0x5c},{-1,-1}}
			,{{ 0xcf,0x44},{ 0xd5,0x76},{-1,-1}}
			,{{ 0xbb,0x3c},{-1,-1}}
			,{{ 0xae,0x3c},{-1,-1}}
			,{{ 0x78,0x3c},{-1,-1}}
			,{{ 0x5e,0x39},{-1,-1}}
			,{{ 0x4a,0x39},{-1,-1}}
			,{{-1,-1}}
			,{{-1,-1}}
			,{{ 0x48,0x5d},{-1,-1}}
			,{{ 0x40,0x59},{-1,-1}}
			,{{ 0x3e,0x2f},{-1,-1}}
			,{{ 0x3f,0x2f},{-1,-1}}
			,{{ 0x3d,0x27},{-1,-1}}
			,{{ 0x83,0x61},{ 0x3f,0x46},{-1,-1}}
			,{{ 0x71,0x59},{ 0x3f,0x60},{-1,-1}}
			,{{ 0x43,0x75},{-1,-1}}
			,{{-1,-1}}
			,{{-1,-1}}
			,{{-1,-1}}
			,{{ 0x3a,0x75},{-1,-1}}
			,{{ 0x3a,0x74},{-1,-1}}
			,{{ 0x3a,0x74},{-1,-1}}
		}
	};
	/**
	 * Indexed [frame][picture]; a slot stays null when its resource fails to load.
	 */
	private Image oImg[][];
	/**
	 * Number of positions before the sentinel in each frame.
	 */
	private int oPicNum[];
	private void LoadImage(){
		oImg 		= new Image[oFrameTotal[oGroupSeq]][MAXPIC];
		for (int i = 0; i < oFrameTotal[oGroupSeq]; i++){
			for (int j = 0; j < MAXPIC; j++){
				oImg[i][j] 	= 	null;
			}
		}
		oPicNum = new int[oFrameTotal[oGroupSeq]];

		oShowProgress = true;
		oLoadedFrame = 0;
		oAniCanvas.repaint();

		// Walks each frame's positions up to the {-1,-1} sentinel; only the x value is checked, so
		// any position with x -1 ends the frame.
		for (int i = 0; i < oFrameTotal[oGroupSeq]; i++){
			int j = 0;
			for (j = 0; j < MAXPIC; j++){
				if ( oPictures[oGroupSeq][i][j][0] == -1){
					break;
				}
				// For example, group 0, frame 1, position {0x84,0x3d} gives
				// "/ant5/1_2_132_61.png".
				String oStr = GetFilename(oGroupSeq,i,oPictures[oGroupSeq][i][j][0],oPictures[oGroupSeq][i][j][1]);
				// Load errors are swallowed and leave the slot null; paint stops drawing a frame
				// at its first null.
				try {
					oImg[i][j] 	= 	Image.createImage(oStr);
				}
				catch(Exception ex){
				}
			}
			oPicNum[i] = j;

			oLoadedFrame++;
			oAniCanvas.repaint();
		}
		// This extra step pushes oLoadedFrame past the frame total, which is the signal paint uses
		// to clear the screen and leave progress mode.
		oLoadedFrame++;
		oAniCanvas.repaint();
	}

	private String GetFilename(int oGroup, int oFrame, int oPicX, int oPicY){
		String oTemp = oPathString + Integer.toString(oGroup+1) + "_" + Integer.toString(oFrame+1) + "_";
		return  oTemp + Integer.toString(oPicX) + "_" + Integer.toString(oPicY) + ".png";
	}

	private void ShowLogo(Graphics g){
	}

	public MainApp(){
		oGroupSeq = 0;
		// -1 makes the first timer tick load the images instead of advancing the frame.
		oFrameSeq = -1;
		oLoop = 0;
		oAniCanvas = new AniCanvas(this);
		oAniCanvas.addCommand(new Command("退出",Command.SCREEN,1));
		oAniCanvas.setCommandListener(this);

		oTimer = new Timer();
		oTask = new AniTimerTask(this);
		oTask.oCanvas = oAniCanvas;
		oTimer.schedule(oTask,1000,oInterval);
	}
	public void startApp(){
		Display.getDisplay(this).setCurrent(oAniCanvas);
	}
	public void pauseApp(){
	}
	public void destroyApp(boolean flag){
		oTimer.cancel();
	}
	public void commandAction(Command oCmd, Displayable oDisp){
	  if (oCmd.getLabel() == "退出"){
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	  }
	}


	static class AniCanvas extends Canvas{
	  private final MainApp app;

	  AniCanvas(MainApp app){
	  this.app = app;
	}
	public void drawCurtain(Graphics g){
		// Odd columns are drawn from both edges inward and meet at column 120 once every frame is
		// loaded. With 10 of 29 frames loaded, oPosBegin is 41 and oPosEnd is 199. That draws odd
		// columns 1..39 on the left and 199..239 on the right, and the loop breaks when oDestRIdx
		// reaches 198.
		int oPosBegin = app.oLoadedFrame * 120 / app.oFrameTotal[app.oGroupSeq];
		int oPosEnd	= app.oWidth - oPosBegin;
		int oDestRIdx = 239;
		for (int i = 0; i <= oPosBegin; i++){
			if (oDestRIdx < oPosEnd) break;
			if ((i & 1) == 1) g.drawLine(i,0,i,191);
			if ((oDestRIdx & 1) == 1) g.drawLine(oDestRIdx,0,oDestRIdx,191);
			oDestRIdx--;
		}
	}
	public void paint(Graphics g){
		int oPX = 0;
		int oPY = 0;
		int i = 0;

		// Progress painting skips oSyncLock, so it can run while LoadImage holds the lock.
		if (app.oShowProgress){
			if (app.oLoadedFrame > app.oFrameTotal[app.oGroupSeq]){
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, app.oWidth, app.oHeight);
				g.setColor(0x00000000);
				app.oLoadedFrame = 0;
				app.oShowProgress = false;
			}
			else{
				drawCurtain(g);
			}
		}
		else{
			// Holding the lock keeps the timer from changing the frame index or image table in the
			// middle of a draw.
			synchronized (app.oSyncLock){
				if (app.oFrameSeq < 0){
				}
				else if (app.oFrameSeq < app.oFrameTotal[app.oGroupSeq]){
					try{
						// Stops at the frame's picture count or at its first image that failed to
						// load.
						while ((i < app.oPicNum[app.oFrameSeq]) && (app.oImg[app.oFrameSeq][i] != null)){
							oPX = app.BASEX  + app.oPictures[app.oGroupSeq][app.oFrameSeq][i][0];
							oPY = app.BASEY + app.oPictures[app.oGroupSeq][app.oFrameSeq][i][1];
							g.drawImage(app.oImg[app.oFrameSeq][i],oPX, oPY, Graphics.TOP | Graphics.LEFT);
							i++;
						}
					}
					catch(Exception ex){
					}
				}
			}
		}
	}
  }

  static class AniTimerTask extends TimerTask {
	public AniCanvas oCanvas;
	private final MainApp app;

	AniTimerTask(MainApp app){
	  this.app = app;
	}
	public void run(){
		// repaint only queues a request, so the paint may see the index from before or after this
		// tick's update.
		oCanvas.repaint();

		synchronized (app.oSyncLock){
			if (app.oFrameSeq < 0){
				// The whole load runs with the lock held, so frame drawing waits until it
				// finishes.
				app.LoadImage();
				app.oFrameSeq  = 0;
				app.oLoop = 0;
			}
			else{
				app.oFrameSeq++;
				// Wraps after oFrameTotal+5 ticks; with 29 frames the index runs 0..33 and then
				// returns to 0.
				if ( (app.oFrameSeq < 0 ) || ( app.oFrameSeq >= app.oFrameTotal[app.oGroupSeq] + 5)){
					app.oFrameSeq = 0;
				}
			}
		}

	}
  }

}
