/*
 * Shows the game's intro: logo images read from a packed resource, then an opening cutscene of
 * sliding and fading CG images, and a title screen that waits for a key. Each frame, update
 * advances the state machine held in state and paint draws that state, moves most animation
 * counters, and sleeps so the frame lasts at least 100 ms. Frame timing runs from the start of
 * update to the end of paint, so it assumes update is called before paint. anotherSX, additionSX,
 * talkFrame and the static fade fields are shared by both methods and reused from state to state.
 * Key input arrives through canGoOn, and the intro hands control back by setting GameMain.screenId
 * or GameMain.inIntro.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {

	/**
	 * The constructor switches this to STATE_NO_NEXT when there are no logos to show.
	 */
	private int state = STATE_LOGO_FADE_IN;		//游戏开始对话时的状态
	private Image imgTitle = null;				//开场动画游戏标题图片
	private int logoIndex; 						//游戏logo在数组中的序号
	
	/**
	 * Time update began this frame; paint subtracts it to pace frames.
	 */
	private long lFrameTimeStart;
	
	/**
	 * Time paint finished the last frame; the logo timer in update also reads it.
	 */
	private long lFrameTimeEnd;
	
	/**
	 * Time the current logo began showing; 0 means unset, and paint fills it in on the first logo
	 * frame.
	 */
	private long _logo_time_spent = 0; 
	
	/**
	 * Set from outside this class; update reads it only while a prompt is up.
	 */
	public boolean canGoOn = false ;	

	private int _press_any_flash = 0;         //点击屏幕任意键后闪烁
	
	/**
	 * Counter and offset reused by each state: slide positions in the talks, progress in the start
	 * display and second talk, and the gate that lets update accept a key.
	 */
	private int anotherSX = 0;
	private int _old_anotherSX = -1;	// the prompt's value once it is drawn; anotherSX is never -1
	
	//游戏开场时的对话人物图片数组
	private Image[] imgStartTalk = new Image[20];
	private Image[] imgTellDialog = new Image[3]; 
	/**
	 * Horizontal slide offset for the start display and for the first talk's opening image; reset
	 * to 0 between them.
	 */
	private int additionSX; 
	private int talkFrame;                    //开场对话动画的帧计数
	
	//系统宏变量
	static final int STATE_ASK_FOR_NEXT = 0; //系统在向用户询问是否开始观看开场动画
	static final int STATE_LOGO_FADE_IN = -2; // 开场先显示公司logo,默认状态
	static final int STATE_NO_NEXT = -1; //跳过开场动画
	static final int STATE_STARTMENU_DISPLAY = 2; //开场动画，显示游戏开始背景
	static final int STATE_FIRST_TALK = 3;
	static final int STATE_SECOND_TALK = 4;//进入游戏第一幕
	static final int STATE_GAME_LOGO = 5; //显示游戏标题画面
	static final int DEFAULT_WIDTH = 320;
	static final int DEFAULT_HEIGHT = 240;
		
	/**
	 * Shared by loadFile and readFile; readFile sets it to null after each read.
	 */
	private static DataInputStream _stream;
	/**
	 * Pak table, all indexed alike: entry name, header base plus stored offset, and byte length.
	 */
	private static String[] _filesID;
	private static int[] _offset;
	private static int filesLen[];
	private Image imgLogo[];
	private int logoNum;
	/**
	 * setColor ignores the top byte, so logo index 0 gets a white background and index 1 a black
	 * one.
	 */
	private static int backgroundColor[] = {0xffffffff, 0}; 
	
	/**
	 * Fade state shared by both fade helpers: _nFadeInStep counts toward timeRate, _fadein_comp is
	 * the mask alpha, and a step of 0 restarts the alpha.
	 */
	private static int _nFadeInStep = 0; 
	private static int _fadein_comp = 0;
	/**
	 * Set once the player answers the first talk's final prompt; update then leaves the intro.
	 */
	private boolean initComp = false; 
	
	//读取logo资源包并加载logo图片
	private void loadFile(){
		int len = 0;
		// The pak starts with a short base and a short entry count, then per entry a UTF name, an
		// int offset and a short length. If the read fails before the count, len stays 0 and
		// imgLogo is empty.
		try{
			// Closes a stream left from an earlier load before the shared field is reused.
			if (_stream != null) {
				_stream.close();
			}
			_stream = new DataInputStream(IntroScreen.class.getResourceAsStream("/logo.pak"));
			int temp = _stream.readShort();
			len = _stream.readShort();
			_filesID = new String[len];
			_offset = new int[len];
			filesLen = new int[len];
			for (int i=0; i<len; ++i) {
				_filesID[i] = _stream.readUTF();
				_offset[i] = temp + _stream.readInt();
				filesLen[i] = _stream.readShort();
			}
			_stream.close();
		}catch(Exception e){

			e.printStackTrace();

		}
		imgLogo = new Image[len];
		try {
			// Logos are looked up as logo0.png, logo1.png and so on; one that cannot be read or
			// decoded leaves its slot null.
			for(int i=0; i<len; i++){
			  	try{
			  		byte[] b = readFile("logo"+i+ ".png");
			  		imgLogo[i] = Image.createImage(b, 0, b.length);
		  		}catch(Exception e){
		  			
		  		}
		  	}
		} catch (Exception e) {
		}
		logoIndex = 0;
	}
	
	 /**
	  * Finds filename by linear search and reads filesLen[i] bytes from the resource "/_" plus the
	  * entry index. Returns null when the name is absent, so the caller's b.length throws and that
	  * logo is skipped.
	  */
	 private static byte[] readFile(final String filename) throws IOException 
	 {   	
		for(int i = 0;i < _filesID.length ;i++){
			if(filename.equals(_filesID[i])){
				_stream = new DataInputStream(filename.getClass().
						getResourceAsStream("/_"+i));
				byte[] filebyte = new byte[filesLen[i]];
				_stream.readFully(filebyte);
				_stream.close();
				_stream= null;
				// Only the first byte is changed, lowered by 8; the rest are returned as read.
				filebyte[0] -= 8;
				return filebyte;
			}
		}
		return null;
	}
	
	//删除已经使用完了的图片
	private void deleteImages()
	{
		//删除CG动画场景帧
		for(int i=0; i<imgStartTalk.length; i++)
		{
			if(imgStartTalk[i] != null)
			{
				imgStartTalk[i] = null;
			}
		}
		for(int i=0; i<imgTellDialog.length; i++)
		{
			if(imgTellDialog[i] != null)
			{
				imgTellDialog[i] = null;
			}
		}
		//删除标题图片
		imgTitle = null;
		
	}
	//根据名字加载图片
	private static Image loadImage(Image imgTemp, String name)
	{
		// Loads /name.png only when imgTemp is null, so callers pass a slot and store the result
		// back. On failure it prints and returns null, which leaves the slot empty for the next
		// try.
		if(imgTemp == null)
		{
			try
			{
				imgTemp = Image.createImage("/" + name + ".png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return imgTemp;
	}
	//构造函数
	public IntroScreen()
	{	
		// A logoNum of 0 or less skips the logos; STATE_NO_NEXT then loads the opening images on
		// the first update.
		this.logoNum = SmsPurchase.appId;
		if (logoNum > 0) {
			loadFile();
		} else {
			this.state = STATE_NO_NEXT;
		}
	}
	//通知跟新
	public final void update()
	{
		lFrameTimeStart = System.currentTimeMillis();
		
		GameMain.tick();
		
		switch(state)
		{
		case STATE_LOGO_FADE_IN:
			{
				// Each logo stays about 2 s. E.g. if the first paint is at t, with paints every
				// 100 ms, the index advances on the first update after t+2000.
				if (lFrameTimeEnd - _logo_time_spent > 2000) {
					_logo_time_spent= lFrameTimeEnd;
					this.logoIndex ++;
					// After the last logo, the screen id is set to 16 and the logos are released;
					// state stays STATE_LOGO_FADE_IN.
					if (logoIndex == imgLogo.length) {
						GameMain.screenId = 16;
						freeImages();					
					}
				}
				break;
			}
		case STATE_NO_NEXT:
			{
				// Loads slots 5 to 8 (cg5, cg6, cg7, tell04) for the start display.
				this.state = STATE_STARTMENU_DISPLAY;
										
				if(imgStartTalk[5] == null)
					imgStartTalk[5] = loadImage(imgStartTalk[5], "cg5");
				if(imgStartTalk[6] == null)
					imgStartTalk[6] = loadImage(imgStartTalk[6], "cg6");
				if(imgStartTalk[7] == null)
					imgStartTalk[7] = loadImage(imgStartTalk[7], "cg7");
				if(imgStartTalk[8] == null)
					imgStartTalk[8] = loadImage(imgStartTalk[8], "tell04");
				break;	
			}
			//询问用户是否需要观看开场动画状态下
		case STATE_ASK_FOR_NEXT:
	
			break;
		case STATE_STARTMENU_DISPLAY:
			break;
		case STATE_FIRST_TALK:
			// _old_anotherSX equals anotherSX only after the first talk's final prompt is drawn at
			// 90, so only then does a key count.
			if(anotherSX == _old_anotherSX)
			{
				if (canGoOn) {
					ResourceLoader.clearKeys();
					canGoOn= false;
					initComp= true;
					// Dropping 90 to 30 keeps anotherSX positive, so the check below leaves the
					// intro in this same update.
					anotherSX -= 60;
				}
			}
			
			if(anotherSX>0&&initComp)
			{
				//转入第二幕
				GameMain.screenId = GameMain.SCREEN_MENU;				
				GameMain.inIntro = false;
				freeSecondTalkImage();
				freeFirstTalkImage();
			}
			break;
		case STATE_SECOND_TALK:
			// At 150 the second talk moves to the title. With no break, the title's check also
			// runs, but it cannot fire because anotherSX was just set to 0.
			if(anotherSX == 150)
			{
				state = STATE_GAME_LOGO;
				anotherSX = 0;
			}
		case STATE_GAME_LOGO:
			if(anotherSX == 10 )
			{
				if (canGoOn) {
					//停止开场动画
					GameMain.inIntro = false;	
				deleteImages();
				}
			}
			break;
	
		}
		
	}
	//释放CG资源
	private void freeFirstTalkImage()
	{
		// Slot 8 is kept, because the first talk draws it as its backdrop.
		for(int i=5; i<8; i++)
		{
			if(imgStartTalk[i] != null)
			{
				imgStartTalk[i] = null;
			}
		}
	}
	
	private void freeSecondTalkImage()
	{
		// Overlaps freeFirstTalkImage at 6 and 7; together the two clear slots 5 through 18.
		for(int i=6; i<19; i++)
		{
			if(imgStartTalk[i] != null)
			{
				imgStartTalk[i] = null;
			}
		}
	}
	
	//释放CG资源
	private void freeThirdTalkImage()
	{
		for(int i=7; i<11; i++)
		{
			if(imgStartTalk[i] != null)
			{
				imgStartTalk[i] = null;		
			}
		}
	}
	
	private void loadSecondTalkImage()
	{
		// Loads cg9 and cg10 into slots 9 and 10, and cg18 into slot 17 for the first talk's last
		// panel.
		for(int i=9; i<11; i++)
		{
			if(imgStartTalk[i] == null && i != 17)
				imgStartTalk[i] = loadImage(imgStartTalk[i], "cg" + i);
			if(imgStartTalk[17] == null)
				imgStartTalk[17] = loadImage(imgStartTalk[17], "cg18");
		}
	}
	
	// 从图片中进行切换
	private static boolean _fadeinFromImage(final Graphics g, int imgId,
			int imgAlp, int posX, int posY, int w, int h, int stepRate,
			int timeRate, int imgRate) {

		// Draws a white mask whose alpha _fadein_comp starts at 0 and rises by stepRate per call.
		// _nFadeInStep grows by imgRate; reaching timeRate resets it and returns true.
		int rgb1[] = new int[w * 20];
		if (_nFadeInStep == 0) {
			_fadein_comp = 0;
		}
		int color = (_fadein_comp << 24) | 0xffffff;
		for (int i = 0; i < rgb1.length; i++) {
			rgb1[i] = color;
		}
		// One 20-row buffer is reused down the area; 240 rows give 12 strips.
		for (int i = 0; i < h; i += 20) {
			g.drawRGB(rgb1, 0, w, 0, i, w, 20, true);
		}

		_nFadeInStep += imgRate;
		if (_nFadeInStep >= timeRate) {
			_nFadeInStep = 0;
			return true;
		} else {
			_fadein_comp += stepRate;
		}
		return false;
	}
	
		
	protected final void paint(final Graphics g)
	{
		// Clears to black before each state draws.
		g.setColor(0);
		g.fillRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		switch(state)
		{
			case STATE_LOGO_FADE_IN:
			{
				g.setColor(backgroundColor[logoIndex]);
				g.fillRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
				// Centres the logo; e.g. a 200-wide image gets x = (320-200)>>1 = 60.
				g.drawImage(this.imgLogo[logoIndex], (DEFAULT_WIDTH - this.imgLogo[logoIndex].getWidth()) >> 1, (DEFAULT_HEIGHT - this.imgLogo[logoIndex].getHeight()) >> 1,
						Graphics.LEFT|Graphics.TOP);
				
				if (_logo_time_spent == 0) {
					_logo_time_spent = System.currentTimeMillis();
				}
				
				break;
			}
			//观看开场动画提示
		case STATE_ASK_FOR_NEXT: 
				// The question is centred, with yes at bottom left and no at bottom right; update
				// does nothing in this state.
				g.setColor(0xffffff);
				//提示
				g.drawString("是否观看开场动画", DEFAULT_WIDTH/2, DEFAULT_HEIGHT/2, Graphics.HCENTER | Graphics.TOP);
				//答案
				g.drawString("否", DEFAULT_WIDTH, DEFAULT_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString("是", 0, DEFAULT_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
			break;
			
			//开场点击操作后出现介绍效果
		case STATE_STARTMENU_DISPLAY:
			// Refills any empty slot among 5 to 8, however this state was entered.
			for(int i=5; i<8; i++)
				if(imgStartTalk[i] == null)
					imgStartTalk[i] = loadImage(imgStartTalk[i], "cg" + i);
			
			if(imgStartTalk[8] == null)
				imgStartTalk[8] = loadImage(imgStartTalk[8], "tell04");
			// Frames 1 to 29 draw cg5 under a fading black mask; the slides follow.
			if(anotherSX >= 0)
			{
				anotherSX++;
				if(anotherSX < 30)
				{
					g.drawImage(imgStartTalk[5], 0, 0, Graphics.LEFT | Graphics.TOP);			
					// With stepRate 5 the mask alpha goes 255, 250, ... down to 115 over those 29
					// frames.
					_fadeinFromBlack(g, 1, 0, 0, DEFAULT_WIDTH ,DEFAULT_HEIGHT,
							5, 5000, 1);
				}
				else
				{
					g.setClip(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
					// cg6 slides from x 39 to 0. The next if is separate, so the frame where
					// additionSX reaches 40 also runs the cg7 step.
					if(additionSX < 40)
					{				
						additionSX += 1;
						g.drawImage(imgStartTalk[5], 0, 0, Graphics.LEFT | Graphics.TOP);
						g.drawImage(imgStartTalk[6], 40 - additionSX, 0, Graphics.LEFT | Graphics.TOP);
					}
					// cg7 moves right 2 px a frame. A 480-wide cg7 starts near x -120 and reaches
					// 0 when additionSX is 160.
					if(additionSX >= 40 && additionSX < imgStartTalk[7].getWidth() - DEFAULT_WIDTH)
					{
						additionSX += 2;
						g.drawImage(imgStartTalk[5], 0, 0, Graphics.LEFT | Graphics.TOP);
						g.drawImage(imgStartTalk[7], DEFAULT_WIDTH - imgStartTalk[7].getWidth() + additionSX, (DEFAULT_HEIGHT - imgStartTalk[7].getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
					}
					else if(additionSX >= imgStartTalk[7].getWidth() - DEFAULT_WIDTH)
					{					
						// Once cg7 is fully scrolled, the first talk's images are loaded and the
						// counters are reset for it.
						this.loadSecondTalkImage();
						state = STATE_FIRST_TALK;
						anotherSX = 0;
						// The first talk slides cg9 in from additionSX 0, and its fades start afresh.
						additionSX = 0;
						_nFadeInStep = 0;
					}
				}
			}
			g.setClip(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			break;
		case STATE_FIRST_TALK:			
			g.setColor(0xff000000);
			g.fillRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
					
			//释放开场背景图片
			freeFirstTalkImage();
			// freeFirstTalkImage above runs every frame, yet tell04 in slot 8 stays.
			g.drawImage(imgStartTalk[8], 0, 0, Graphics.LEFT|Graphics.TOP);
			// talkFrame runs through 20-frame panels, each freeing the previous images. Panel 1:
			// cg9 slides as additionSX goes 0, 35, 70, 105 (x 130, 95, 60, 25), then cg10 appears
			// 20 px above the bottom.
			if(talkFrame < 20)
			{
				talkFrame++;
				//第一幕CG动画绘屏出现
						
				g.drawImage(imgStartTalk[9], 130 - additionSX, 16, Graphics.LEFT|Graphics.TOP);
				if(additionSX < 75)
				{
					additionSX +=35;
				}
				else
				{
					g.drawImage(imgStartTalk[10], 0, DEFAULT_HEIGHT - imgStartTalk[10].getHeight() - 20, Graphics.LEFT|Graphics.TOP);
				}
			}
			else if(talkFrame >= 20 && talkFrame < 40)
			{
				imgStartTalk[9] = null;
				imgStartTalk[10] = null;
				
				// Panel 2: anotherSX goes 0, -60, -120, -180, moving cg11 from (125,120) to
				// (-55,30).
				for(int i=11; i<13; i++)
					if(imgStartTalk[i] == null)
						imgStartTalk[i] = loadImage(imgStartTalk[i], "cg" + i);
				g.drawImage(imgStartTalk[11], 125 + anotherSX, 120 + (anotherSX>>1), Graphics.LEFT|Graphics.TOP);
				if(anotherSX > -180)
					anotherSX -= 60;
				g.drawImage(imgStartTalk[12], 0, 188, Graphics.LEFT|Graphics.TOP);
				talkFrame++;
			}
			else if(talkFrame >= 40 && talkFrame < 60)
			{
				imgStartTalk[11] = null;
				imgStartTalk[12] = null;
				for(int i=13; i<15; i++)
				if(imgStartTalk[i] == null)
					imgStartTalk[i] = loadImage(imgStartTalk[i], "cg" + i);
				g.drawImage(imgStartTalk[13], -150 + anotherSX, -12, Graphics.LEFT|Graphics.TOP);
				// Panel 3 resets the -180 left by panel 2, then slides cg13 in 41 px steps to x
				// -27 and shows cg14.
				if(anotherSX == -180)
				{
					anotherSX = 0;
				}
				else if(anotherSX < 123)
					anotherSX += 41;
				else			
					g.drawImage(imgStartTalk[14], 0, 120, Graphics.LEFT|Graphics.TOP);
				
				talkFrame++;
			}
			else if(talkFrame >= 60 && talkFrame < 80)
			{
				talkFrame++;
				imgStartTalk[13] = null;
				imgStartTalk[14] = null;
				for(int i=15; i<17; i++)
				{
					if(imgStartTalk[i] == null)
					{
						imgStartTalk[i] = loadImage(imgStartTalk[i], "cg" + i);
					}
				}
				g.drawImage(imgStartTalk[15], -120 + anotherSX, 12, Graphics.LEFT|Graphics.TOP);
				// Panel 4 resets 123 to 0, slides cg15 in 40 px steps to x 0, then shows cg16.
				if(anotherSX == 123)
					anotherSX = 0;
				else if(anotherSX < 120)
					anotherSX += 40;
				else
					g.drawImage(imgStartTalk[16], 0, 100, Graphics.LEFT|Graphics.TOP);
				// talkFrame is already incremented, so talkFrame 71 to 80 fade, with alpha 0, 5,
				// ..., 45.
				if(talkFrame > 70)
				{	
					_fadeinFromImage(g, 0, 0xffffff, 0, 0, DEFAULT_WIDTH , DEFAULT_HEIGHT,
							5, 4000, 10);
				}
			}
			else if(talkFrame >= 60 && talkFrame < 110)
			{
				// Reached with talkFrame 80, after panel 4.
				talkFrame = 110;
			}
			else if(talkFrame >= 110)
			{
				//进入下一幕
				imgStartTalk[15] = null;
				imgStartTalk[16] = null;
				// The fade continues for talkFrame 111 to 119 (alpha 50 to 90) with anotherSX held
				// at 0, then anotherSX climbs by 30 to 90. cg18 is drawn after the fade, over it.
				talkFrame++;
				if(talkFrame < 120)
				{
					_fadeinFromImage(g, 0, 0xffffff, 0, 0, DEFAULT_WIDTH , DEFAULT_HEIGHT,
							5, 4000, 10);
					anotherSX = 0;
				}
				else
				{
					if(anotherSX < 90)
						anotherSX += 30;
				}
				g.drawImage(imgStartTalk[17], 0, 0, Graphics.LEFT|Graphics.TOP);						
				// At 90 the prompt is orange on every third frame, and _old_anotherSX becomes 90
				// so update accepts a key.
				if(anotherSX == 90)
				{			
					_press_any_flash++;
					if( _press_any_flash % 3 == 0 )
						g.setColor(0xff9000);
					else
						g.setColor(0xffffff);
					g.setFont(SmsPurchase.font);
					g.drawString("按任意键继续", DEFAULT_WIDTH / 2, 180, Graphics.HCENTER|Graphics.TOP);
					_old_anotherSX = anotherSX;
				}
			}
			
			break;
		case STATE_SECOND_TALK:
			//启动第二幕动画片头
			if(anotherSX < 150)
				anotherSX += 5;
			// anotherSX climbs by 5 to 150; cg7 scrolls up with it and stops at y -120.
			if(anotherSX > 120)
				g.drawImage(imgStartTalk[7], 0, -120, Graphics.LEFT|Graphics.TOP);
			else
			{
			g.drawImage(imgStartTalk[7], 0, -anotherSX, Graphics.LEFT|Graphics.TOP);
			}
			// Slots cycle every 10 units: 10 shows slot 9 (the first branch needs more than 10),
			// 15 slot 8, 20 and 25 slot 10, and so on up to 115.
			if(anotherSX >= 10)
			{
				if(anotherSX > 10 && anotherSX < 20)
				{
					g.drawImage(imgStartTalk[8], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=10 && anotherSX < 20)
				{
					g.drawImage(imgStartTalk[9], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=20 && anotherSX < 30)
				{
					g.drawImage(imgStartTalk[10], 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=30 && anotherSX < 40)
				{
					g.drawImage(imgStartTalk[8], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=40 && anotherSX < 50)
				{
					g.drawImage(imgStartTalk[9], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=50 && anotherSX < 60)
				{
					g.drawImage(imgStartTalk[10], 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=60 && anotherSX < 70)
				{
					g.drawImage(imgStartTalk[8], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=70 && anotherSX < 80)
				{
					g.drawImage(imgStartTalk[9], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=80 && anotherSX < 90)
				{
					g.drawImage(imgStartTalk[10], 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=90 && anotherSX < 100)
				{
					g.drawImage(imgStartTalk[8], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=100 && anotherSX < 110)
				{
					g.drawImage(imgStartTalk[9], 0, 0,   Graphics.LEFT | Graphics.TOP);
				}
				else if(anotherSX >=110 && anotherSX < 120)
				{
					g.drawImage(imgStartTalk[10], 0, 0, Graphics.LEFT | Graphics.TOP);
				}
			}
			// Six calls, with alpha stepping by 20; the fade counters carry over from earlier
			// fades.
			if(anotherSX >= 120 && anotherSX <= 145)
			{
				_fadeinFromImage(g, 0, 0xffffff, 0, 0, DEFAULT_WIDTH , DEFAULT_HEIGHT,
						20, 3000, 50);
			}
			break;
		case STATE_GAME_LOGO:
		{
	            g.setColor(0xffffff);
	            g.fillRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	            // anotherSX goes 2, 4, ..., 10; update accepts a key from 10 on.
	            if(anotherSX < 10)
	            	anotherSX += 2;
	                //显示游戏logo
	                try
	                {
	                    if(imgTitle == null)
	                    imgTitle = Image.createImage("/5.png");
	                }
	                catch(IOException e)
	                {
	                    e.printStackTrace();
	                }
	                
	                //在这里要释放各个阶段的游戏资源
	                freeThirdTalkImage();
	                g.drawImage(imgTitle, 0, 0, Graphics.LEFT | Graphics.TOP);
	                // Moves toward 10, then alternates 9 and 10, so the prompt flips between
	                // orange and white each frame.
	                if(_press_any_flash < 10)
	                {
	               	 _press_any_flash++;
	                }
	                else
	                {
	               	 _press_any_flash--;
	                }
	                
	                g.setFont(SmsPurchase.font);
	                if(_press_any_flash % 3 == 0)
	                {
	               	 g.setColor(0xff9000);
	                }
	                else
	                {
	               	 g.setColor(0xffffff);
	                }
	                // The prompt has six characters, so starting three CJK character widths left
	                // of centre centres it.
	                g.drawString("按任意键继续", DEFAULT_WIDTH/2 - SmsPurchase.font.charWidth('宽') * 3, DEFAULT_HEIGHT, 
	                		Graphics.LEFT|Graphics.BOTTOM);
					
					break;
		}
	}
		
		// E.g. 30 ms of work sleeps 70 ms, giving about 10 frames a second.
		lFrameTimeEnd = System.currentTimeMillis();
		long lIntervalTime = lFrameTimeEnd - lFrameTimeStart;
		if(lIntervalTime < 100)
		{
			try
			{
				Thread.sleep(100 - lIntervalTime);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	* 释放内存资源
	*/
	private void freeImages()
	{
			try {
				// Clears logo slots up to logoNum; any exception is printed and dropped.
				for(int i=0, length = this.logoNum;i<length; i++){				
						if(null != this.imgLogo[i]){
							this.imgLogo[i] = null;
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	// 黑色遮罩逐渐变透明
	private static boolean _fadeinFromBlack(final Graphics g, int imgId,
			int posX, int posY, int w, int h, int stepRate,
			int timeRate, int imgRate) {

			// A full w by h buffer is built each call, every pixel black with alpha _fadein_comp.
			// The alpha starts at 255 when _nFadeInStep is 0 and falls by stepRate per call while
			// _nFadeInStep grows by 1.
			int rgb1[] = new int[w * h];
			if (_nFadeInStep == 0) {
				_fadein_comp = 255;
			}
			for (int i = 0; i < rgb1.length; i++) {
				rgb1[i] = (_fadein_comp << 24) | (rgb1[i] & 0xffffff);
			}

			g.drawRGB(rgb1, 0, w, 0, 0, w, h, true);

			_nFadeInStep++;
			if (_nFadeInStep >= timeRate) {
				_nFadeInStep = 0;
				return true;
			} else {
				_fadein_comp -= stepRate;
			}

			return false;
		}
}
