/*
 * Drives in-game purchases that are paid for by text message, from reading the settings to showing
 * each purchase screen. initialize reads a config resource, picks a per-platform set of strings
 * and builds six purchase objects. Each constructor restores its progress from a record store and
 * builds the wrapped prompt text. update turns key flags into actions, sendSegments builds one
 * message at a time and saves progress through recordPurchase, and paint draws whichever of four
 * screens the state field selects. Most settings are static and shared, so one platform setting
 * shapes every instance.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchase {
	/**
	 * Set only while initialize runs and cleared at its end, so the constructor and
	 * loadResourceLines for platform 24 work only inside initialize.
	 */
	private static ResourceConfig config;
	private static String deviceModel="N73";
	/**
	 * Starts from the config value and is overwritten with 1 or 2 on platform 10. It multiplies
	 * the counts shown for %Y and %M.
	 */
	private int channel;// 通道号
	/**
	 * Saved as the second byte of the stored record and incremented each time recordPurchase sees
	 * the purchase complete.
	 */
	private byte stage = 0;// 记录阶段
	boolean finished;// 购买是否完成
	private byte maxSegments;// 最多几次
	/**
	 * Saved as the first byte of the stored record, so progress survives a restart.
	 */
	byte sentCount;// 已经发送的短信数目
	private String storeName;// 记录是否完成购买的文件名
	private byte itemIndex;// 商品
	private String[] textLines;// 正文分行
	private String[] infoLines;
	private String[] extraLines;
	private String payload; // 免费短信指令
	private String destination;// 免费短信目的地址

	private String text;// 多条短信时，指令

	private String number;// 指令目的地址

	private String displayText = "";
	private String promptText;
	private String extraText;
	private String successText;

	/**
	 * True once the free message has gone through in this session. Pressing back clears it, so the
	 * free message is offered again.
	 */
	private boolean freeSent;
	private int state;// 0为内容界面, 1为完成付费，2为发送失败界面，3为发送中界面

	public static int appId;
	/**
	 * Static and shared by all instances. On platform 10 every constructor overwrites it, so the
	 * instance built last sets the value for every purchase.
	 */
	private static boolean hasFreeSms;// 是否有免费短信,true则有免费短信
	/**
	 * When true, one OK press keeps looping until all segments are done. When false, each press
	 * handles a single segment.
	 */
	private static boolean retryAllowed;
	private static boolean extendedMode;
	public static boolean trialMode;
	public static String primaryId;
	public static String secondaryId;
	public static String carrierCode;
	private static String platformCode;
	private static int platformType;// 设置合作商类型
	private static String defaultNumber;
	private static String defaultPayload;
	/**
	 * The four key flags are set outside this class and cleared by clearKeys, so each press is
	 * handled once.
	 */
	public static boolean okPressed;
	public static boolean selectPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	/**
	 * Must be non-null before initialize runs, because initialize stores the purchases into it.
	 */
	public static GameMain game;

	private static int screenWidth;
	private static int screenHeight;
	/**
	 * MIDP constants: 64 is the proportional face, 0 the plain style and 8 the small size.
	 */
	public static Font font = Font.getFont(64,0, 8);

	private static String[] slotTexts = new String[6];
	/**
	 * The layout depends on platformType: two strings for platforms 0 and 24, 22 parsed entries
	 * for platform 10, and one model code for platform 30.
	 */
	private static String[] configLines;

	private static boolean loaded = false;
	/**
	 * Advanced on every paint in states 0 and 3, and drives the blinking arrow and the dot
	 * animation.
	 */
	private int frame;
	private Image triangleIcon; // 自定义图片名称为triangle
	private int lineCount;
	private static int nextId = 0;
	/**
	 * Always zero or negative. It moves the text up by whole font heights.
	 */
	private int scrollY = 0;
	private SmsPurchase(String storeName, byte maxSegments,byte itemIndex, byte reserved) {
		this.itemIndex = itemIndex;
		this.maxSegments = maxSegments;
		sentCount = 0;
		finished = false;
		this.storeName = storeName;

		// 判断是否已经付费

		this.channel = config.getLineSpacing();
		RecordStore s;
		try {

			// Opens with create set to false, so a store that was never saved throws, and the
			// catch below treats that as a fresh purchase.
			s = RecordStore.openRecordStore(this.storeName,
					false);
			byte[] b = s.getRecord(1);
			// The record is exactly two bytes: the sent count, then the stage.
			sentCount = b[0];
			stage= b[1];
			// Here maxSegments is the constructor parameter, not the field.
			if (sentCount >= maxSegments) {
				finished = true;
			}
			s.closeRecordStore();

		} catch (RecordStoreException e) {
			// Any store error resets the count to 0. The stage stays at its initial 0.
			sentCount=0;
		}

		number = defaultNumber;
		text = defaultPayload;

		switch (platformType) {
		case 10:
			// Entry 8 is filled only when the second block of the settings exists, so a null there
			// selects channel 1 (entries 0-7) and otherwise channel 2 (entries 8-15).
			if (configLines[8] == null) {
				number = configLines[4];
				// A number that contains 'X' marks a free first message: the text is used as is,
				// and the first character of the number is dropped.
				if (containsMarker(number)) {
					text = configLines[0];
					hasFreeSms = true;
					number = number.substring(1);
					displayText = '|' + configLines[6]
					                              + '|'
					                              + "第一条免费短信是用来接收免费游戏信息。";
				} else {
					// Without the marker, the message is built from the two parts around a
					// service-id string.
					text = configLines[0] + "SERVICE_ID_PLACEHOLDER" + configLines[1];
					hasFreeSms = false;
					displayText = '|' + configLines[6]
					                              + '|';
				}
				channel = 1;
			} else {
				number = configLines[12];

				if (containsMarker(number)) {
					text = configLines[8];
					hasFreeSms = true;
					number = number.substring(1);
					displayText = '|' + configLines[14]
					                              + '|'
					                              + "第一条免费短信是用来接收免费游戏信息。";
				} else {
					text = configLines[8] + "SERVICE_ID_PLACEHOLDER" + configLines[9];
					hasFreeSms = false;
					displayText = '|' + configLines[14] + '|';
				}
				channel = 2;
			}
			// Only the activation item on channel 2 is cut to two segments. The payload below
			// still reads the maxSegments parameter, which shadows this field.
			if (this.itemIndex == 0 && channel == 2)
				this.maxSegments = 2;
			// The free message text ends in '-' and the count. For example, a parameter of 4 on
			// channel 2 gives "-8".
			payload = configLines[16] + "SERVICE_ID_PLACEHOLDER" + configLines[17] + '-'
			+ maxSegments * channel;
			destination = configLines[20];
			break;
		case 24:
			break;
		case 30:
			// The item number is appended one-based. For example, itemIndex 2 adds "0003" after
			// the model code.
			text = defaultPayload + configLines[0] + "000" + "" + (this.itemIndex + 1);//获得商品信息
			break;
		case 0:
			// Reads the text and the number from the first and second halves of the resource,
			// split at '|'.
			String[]  itemStrings = loadResourceLines("yicha");
			text = itemStrings[0];
			number = itemStrings[1];
			break;
		}

		// The item description comes from config line itemIndex, so each purchase shows its own
		// description.
		String description = config.getLine(this.itemIndex);

		// Platforms 0 and 2 build displayText from scratch below. The others put the description
		// in front of the text built so far.
		if ((platformType != 0) && (platformType !=2))
			displayText = description + displayText;

		switch (platformType) {
		case 0:
			// The first line of the tip resource becomes the prompt and is also appended to the
			// main text.
			String[]  strings = loadTipText();
			displayText = description;
			promptText = strings[0];

			displayText += promptText;// 提示信息用来在提示界面画信息
			break;
		case 1:
			displayText = "您现在使用的是远山科技提供的全能助理业务。点击“确认”，短信点播。"
				+ displayText;
			break;
		case 2:
			displayText = description;
			promptText = config.getLine(3);
			// On platform 2 the prompt is drawn as a separate red block in paint, not inside
			// displayText.
			promptText=fillTemplate(promptText);
			switch (this.itemIndex) {
			case 0: {
				extraText = "您已经发送%A条短信，还需发送%R条短信。";
			}
			break;
			case 1:
				successText = "你已经获得三次换棋机会!";
				break;
			case 2:
				successText = "您已经获得五次悔棋机会!";
				break;
			default:
				break;
			}
			break;
		case 10:
			displayText = "" + displayText;
			break;

		case 24:
			switch (this.itemIndex) {
			case 0:
				displayText = "激活正版游戏，终身享受服务。点击确定参与青木乐园,"
					+ "发送5条短信，其中首条免费（"+"1"+"元/条，不含通讯费，"
					+ "共"+"4"+"元），客服电话："
					+ "010-12345678"
					+ "，"
					+ "信息费由移动运营商代收。";
				break;
			case 1:
				displayText = "点击确定参与青木乐园,"
					+ "发送3条短信获取三次换棋机会，其中首条免费（"+"1"+"元/条，不含通讯费，"
					+ "共"+"2"+"元），客服电话："
					+ "010-12345678"
					+ "，"
					+ "信息费由移动运营商代收。";
				break;
			case 2:
				displayText = "点击确定参与青木乐园,"
					+ "发送3条短信获取五次悔棋机会，其中首条免费（"+"1"+"元/条，不含通讯费，"
					+ "共"+"2"+"元），客服电话："
					+ "010-12345678"
					+ "，"
					+ "信息费由移动运营商代收。";
				break;
			}
			break;
		}

		// The %A and %R placeholders are filled from live counts by fillCounts each time the text
		// is wrapped again.
		if (platformType != 0 && platformType != 2)
			displayText +="您已经发送%A条短信，还需发送%R条短信。";

		if (hasFreeSms && (platformType == 24))
			displayText += "第一条免费短信是用来接收免费游戏信息。";
		// Fixed values (%T, %Y, %M, %P) are substituted once here. The counts are substituted
		// later, so they can change while the screen is open.
		displayText = fillTemplate(displayText);
		// This local shadows the text field and holds only the text to show, not the message text.
		String text = fillCounts(displayText);
		// Every block wraps to screenWidth minus 20 pixels, passing '|' as the separator
		// character.
		infoLines = ResourceConfig.wrapText(promptText, screenWidth - 20, font,
				'|');
		extraLines = null;
		if (extraText != null)
			extraLines = ResourceConfig.wrapText(fillCounts(extraText),
					screenWidth - 20, font, '|');
		textLines = ResourceConfig.wrapText(text, screenWidth - 20, font, '|');
		// lineCount limits how far update lets the text scroll down.
		lineCount = textLines.length + infoLines.length;
		if (extraLines != null)
			lineCount += extraLines.length;
	}

	// 读取配置并创建各计费点
	public static void initialize(int displayWidth, int displayHeight) {
		// Loads the settings, fills the static fields, builds the per-platform string table, then
		// creates the six purchases. All of this must happen before the config is released at the
		// end.
		config = new ResourceConfig("/qy");

		// The drawing size is set to 320 by 240 here.
		screenWidth = 320;
		screenHeight =240;

		platformType=config.getColumnCount();
		// A body line of "0" turns the free first message on. Platform 10 constructors can
		// override this.
		hasFreeSms=(config.getBodyLine(3).equals("0"));
		retryAllowed=config.isHasLeft();
		trialMode=config.isHasRight();
		extendedMode=config.isHasTop();
		carrierCode = config.getFooterText();

		platformCode = config.getBodyLine(0);
		appId = config.getPageCount();

		config.getBodyLine(1);

		config.getBodyLine(2).equals("0");
		// The two ids are filled only in extended mode and stay null otherwise.
		if (extendedMode) {
			primaryId = config.getHeader();
			secondaryId = config.getCaption();
		}
		defaultNumber = config.getFirstLine();
		defaultPayload = config.getFirstSubLine();

		// Each platform fills configLines in its own way. Platforms 2 and default leave it null,
		// so constructor code that reads it must not run for them.
		switch (platformType) {
		case 0:
			configLines=loadResourceLines("yicha");
			break;
		case 2: {
			for (int i = 0; i < 6; i++) {
				slotTexts[i] = "";
			}
			StringBuffer payloadBuffer = new StringBuffer();
			payloadBuffer.append((String) null).append(" ").append("97").append(" ")
			.append("006").append(" ").append("Z600")
			.append(" ").append((String) null).append(" ")
			.append((String) null).append(" ").append((String) null).append(" ")
			.append((String) null).append(" ").append((String) null).append(" ");
			payloadBuffer.append("01");
			payloadBuffer.append(" ");
			payloadBuffer.append("01");
			payloadBuffer.append(" ");
			payloadBuffer.append("Z600");

			StringBuffer restorePayloadBuffer = new StringBuffer();
			restorePayloadBuffer.append((String) null).append(" ")
			.append("97").append(" ").append("006")
			.append(" ").append("Z600").append(" ")
			.append((String) null).append(" ").append((String) null).append(" ")
			.append((String) null).append(" ").append((String) null).append(" ")
			.append((String) null).append(" ");
			restorePayloadBuffer.append("06");
			restorePayloadBuffer.append(" ");
			restorePayloadBuffer.append("02");
			restorePayloadBuffer.append(" ");
			restorePayloadBuffer.append("Z600");
			StringBuffer registerPayloadBuffer = new StringBuffer();
			registerPayloadBuffer.append((String) null).append(" ")
			.append("97").append(" ").append("006")
			.append(" ").append("Z600").append(" ")
			.append((String) null).append(" ").append((String) null).append(" ")
			.append((String) null).append(" ").append((String) null).append(" ")
			.append((String) null).append(" ");
			registerPayloadBuffer.append("03");
			registerPayloadBuffer.append(" ");
			registerPayloadBuffer.append("03");
			registerPayloadBuffer.append(" ");
			registerPayloadBuffer.append("Z600");
		}
		break;
		case 10:
			configLines=loadDcnEntries();
			break;
		case 24:
			configLines=loadResourceLines("sms");
			break;
		case 30:
			configLines = new String[1];
			String imeiType="1031a";
			String currentDeviceModel=deviceModel;
			currentDeviceModel=currentDeviceModel.toLowerCase();
			// Chooses a model code by comparing the lowercased model name against a fixed list.
			// Any unlisted model gets the same code as the final else.
			if(currentDeviceModel.equals("n7370"))
			{
				imeiType="1026a";
			}
			else if(currentDeviceModel.equals("n73"))
			{
				imeiType="1031a";
			}
			else if(currentDeviceModel.equals("n7610"))
			{
				imeiType="1007a";
			}
			else if(currentDeviceModel.equals("k700c"))
			{
				imeiType="0001a";
			}
			else if(currentDeviceModel.equals("k700"))
			{
				imeiType="0001a";
			}
			else if(currentDeviceModel.equals("d608"))
			{
				imeiType="1019a";
			}
			else if(currentDeviceModel.equals("k790"))
			{
				imeiType="1036a";
			}
			else if(currentDeviceModel.equals("l7"))
			{
				imeiType="0001a";
			}
			else if(currentDeviceModel.equals("e258"))
			{
				imeiType="0001a";
			}
			else if(currentDeviceModel.equals("e398"))
			{
				imeiType="1010a";	
			}
			else if(currentDeviceModel.equals("n7260"))
			{
				imeiType="0001a";	
			}
			else
			{
				imeiType="1031a";
			}
			configLines[0]= imeiType;
			break;
		default:
			break;
		}

		// The activation needs four segments and uses item 0. The other five each need one
		// segment, use items 1 to 5, and have their own store name, so their progress is kept
		// apart.
		game.activation= new SmsPurchase("platForm_leve_isActive", (byte) 4, (byte) 0, (byte) -1);

		game.purchase1 = new SmsPurchase("platForm_buy", (byte) 1,(byte) 1, (byte) -1);

		game.purchase2 = new SmsPurchase("platForm_buy1", (byte) 1,(byte) 2, (byte) -1);

		game.purchase3 = new SmsPurchase("platForm_buy2", (byte) 1, (byte) 3,(byte) -1);

		game.purchase4 = new SmsPurchase("platForm_buy3", (byte) 1, (byte) 4, (byte) -1);

		game.purchase5 = new SmsPurchase("platForm_buy4", (byte) 1, (byte) 5,(byte) -1);

		// The activation is the purchase shown first.
		game.currentPurchase = game.activation;

		// Releasing the config means no purchase can be built after this point.
		config = null;
	}
	/**
	 * Clears progress in memory only. The stored record and the stage are left unchanged.
	 */
	public final void reset() {
		freeSent = false;
		finished = false;
		sentCount = 0;
	}

	/**
	 * Replaces only the first occurrence of each token. For example, maxSegments 4 with a free
	 * message and channel 2 gives %T=5, %Y=2 and %M=8.
	 */
	private String fillTemplate(String text) {
		text = replaceToken(text, "%T", ""
				+ (maxSegments + (hasFreeSms ? 1 : 0)));
		text = replaceToken(text, "%Y", "" + channel);
		text = replaceToken(text, "%M", "" + (maxSegments * channel));

		text = replaceToken(text, "%P", platformCode);
		return text;
	}

	/**
	 * For example, maxSegments 4, a free message not yet sent and sentCount 1 give %R = 4+1-(1+0)
	 * = 4 and %A = 1.
	 */
	private String fillCounts(String text) {
		int legacyFree = 0;
		int additionalSent = 0;
		if (hasFreeSms)
			legacyFree = 1;
		if (freeSent)
			additionalSent = 1;
		text = replaceToken(text, "%R", ""
				+ (maxSegments + legacyFree - (sentCount + additionalSent)));
		text = replaceToken(text, "%A", "" + (sentCount + additionalSent));
		return text;
	}

	/**
	 * Saves progress and reports whether every segment is done.
	 */
	public final boolean recordPurchase() {
		try {
			// Deleting the store first means the new record always gets id 1, which the
			// constructor reads. A missing store makes the delete fail, and that failure is
			// ignored.
			RecordStore.deleteRecordStore(this.storeName);
		} catch (RecordStoreException x) {

		}

		try {
			RecordStore s = RecordStore.openRecordStore(this.storeName,
					true);
			byte[] b = new byte[2];
			b[0] = this.sentCount;
			b[1] = this.stage;
			s.addRecord(b, 0, b.length);
			s.closeRecordStore();
		} catch (RecordStoreException x) {
		}
		// Reaching maxSegments marks the purchase finished and advances the stage. The record
		// written above still holds the stage from before this increment.
		if (sentCount >= maxSegments) {
			finished = true;
			stage++;
			return true;
		}
		return false;
	}

	/**
	 * Handles the key flags for the current screen state. The sending state 3 takes no input.
	 */
	public final void update() {
		switch (state) {
		case 0: {
			SmsPurchase self = this;
			GameMain.refresh();
			// Scrolling up stops at 0, so the first line never moves below the top.
			if (upPressed) {
				if (self.scrollY < 0) {
					self.scrollY += font.getHeight();
				}
				GameMain.refresh();
			}
			if (downPressed) {
				// Scrolling down stops once the offset passes minus (lineCount times the font
				// height minus half the screen). For example, 10 lines of 16 pixels give a limit
				// of -40, so the steps go -16, -32, -48 and then stop.
				if (self.scrollY > -(self.lineCount * font.getHeight() - (screenHeight >> 1))) {
					self.scrollY -= font.getHeight();
				}
				GameMain.refresh();
			}
			int x1 = 0;
			int x2 = 0 + (screenWidth >> 1);
			int y1 = 0 + (screenHeight >> 1) - font.getHeight();
			int y2 = y1 + 2 * font.getHeight();

			// OK starts sending from the content screen.
			if (okPressed) {
				sendSegments();
			}
			// Back toggles the purchase screen and resets the free-message flag. For the
			// activation it also turns off the activation prompt.
			if (selectPressed) {
				game.purchaseVisible = !game.purchaseVisible;
				freeSent = false;
				textLines = ResourceConfig.wrapText(
						fillCounts(displayText), screenWidth - 20, font, '|');
				switch (itemIndex) {
				case 0:
					GameMain.instance.showActivation = false;
					break;
				case  1:
					break;
				case  2:
					break;
				}

			}
			break;
		}
		// On the success screen, either key closes the purchase screen. Back also rewraps the text
		// and offers the free message again.
		case 1: {
			if (okPressed && itemIndex != 14) {

				String text = fillCounts(displayText);

				game.purchaseVisible = !game.purchaseVisible;
			} else if (selectPressed) {
				if (hasFreeSms)
					freeSent = false;
				textLines = ResourceConfig.wrapText(
						fillCounts(displayText), screenWidth - 20, font, '|');
				game.purchaseVisible = !game.purchaseVisible;
			}
			break;
		}
		// On the failure screen, OK retries and back returns to the content screen.
		case 2: {
			SmsPurchase self = this;

			if (okPressed) {
				sendSegments();
			} else if (selectPressed) {
				self.state = 0;
			}
			break;
		}
		}
		// Flags are cleared every update, whether they were used or not.
		clearKeys();
	}

	/**
	 * Builds and hands off the messages for the current purchase, moving the state to 3 while it
	 * works and then to 0, 1 or 2.
	 */
	private void sendSegments() {

		clearKeys();
		// Sets the sending screen and repaints before the blocking message calls.
		state = 3;
		GameMain.refresh();
		// The free message is always handled first and on its own. One press sends only that
		// message, then returns to state 0, or to 2 on failure.
		if (hasFreeSms && (!freeSent)) {
			boolean success =false;
			success=sendSms(destination, payload);
			if (success) {
				freeSent = true;
				state = 0;
				textLines = ResourceConfig.wrapText(
						fillCounts(displayText), screenWidth - 20, font, '|');
				GameMain.refresh();
				return;
			} else {
				state = 2;
				GameMain.refresh();
				return;
			}
		}

		// Continues from the saved count, so a retry after a failure does not repeat segments
		// already counted.
		for (int i = sentCount; i < maxSegments; i++) {
			boolean success =sendSms(number, text);
			if (!success) {
				state = 2;
				GameMain.refresh();
				return;
			}
			sentCount++;
			textLines = ResourceConfig.wrapText(
					fillCounts(displayText), screenWidth - 20, font, '|');
			GameMain.refresh();
			// Progress is saved after each segment. The item bonus is granted only once
			// recordPurchase reports the purchase complete.
			if (recordPurchase()) {
				SmsPurchase self = this;
				{
					switch (self.itemIndex) {
					case 1:
						try {
							// An empty store gets the initial data as its first record. Otherwise
							// the first byte of record 1 is raised by the item amount and written
							// back, wrapping past 127 because it is a byte.
							if (GameMain.lifeKey.getNextRecordID() == 1) {
								
								GameMain.lifeKey.addRecord(GameMain.instance.item1Data, 0,
										GameMain.instance.item1Data.length);
							} else {

								GameMain.instance.item1Data = GameMain.lifeKey.getRecord(1);
								GameMain.instance.item1Data[0] += GameMain.instance.item1Amount;
								GameMain.writeKey(GameMain.lifeKey,GameMain.instance.item1Data);
							}
						} catch (RecordStoreNotOpenException err) {err.printStackTrace();
						} catch (RecordStoreFullException err) {err.printStackTrace();
						} catch (RecordStoreException err) {err.printStackTrace();}
						// The count is read back from the store so the in-game value matches what
						// was saved. It stays 0 if the store is empty or the read fails.
						byte[] buf = new byte[] { 0 };
						try {
							if (GameMain.lifeKey.getNextRecordID() != 1)
								buf = GameMain.lifeKey.getRecord(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						GameMain.lifeLeft = buf[0];
						break;
					case 2:

						try {
							if (GameMain.hintKey.getNextRecordID() == 1) {
								
								GameMain.hintKey.addRecord(GameMain.instance.item2Data, 0,
										GameMain.instance.item2Data.length);
							} else {

								GameMain.instance.item2Data = GameMain.hintKey.getRecord(1);
								GameMain.instance.item2Data[0] += GameMain.instance.item2Amount;
								GameMain.writeKey(GameMain.hintKey,GameMain.instance.item2Data);
							}
						} catch (RecordStoreNotOpenException err) {err.printStackTrace();
						} catch (RecordStoreFullException err) {err.printStackTrace();
						} catch (RecordStoreException err) {err.printStackTrace();}
						buf = new byte[] { 0 };
						try {
							if (GameMain.hintKey.getNextRecordID() != 1)
								buf = GameMain.hintKey.getRecord(1);
						} catch (Exception e) {e.printStackTrace();}
						GameMain.hintLeft = buf[0];
						break;
					case 3:
						try {
							if (GameMain.undoKey.getNextRecordID() == 1) {
								
								GameMain.undoKey.addRecord(GameMain.instance.item3Data, 0,
										GameMain.instance.item3Data.length);
							} else {

								GameMain.instance.item3Data = GameMain.undoKey.getRecord(1);
								GameMain.instance.item3Data[0] += GameMain.instance.item3Amount;
								GameMain.writeKey(GameMain.undoKey,GameMain.instance.item3Data);
							}
						} catch (RecordStoreNotOpenException err) {err.printStackTrace();
						} catch (RecordStoreFullException err) {err.printStackTrace();
						} catch (RecordStoreException err) {err.printStackTrace();}
						 buf = new byte[] { 0 };
						try {
							if (GameMain.undoKey.getNextRecordID() != 1)
								buf = GameMain.undoKey.getRecord(1);
						} catch (Exception e) {e.printStackTrace();}
						GameMain.undoLeft = buf[0];
						break;					
					default:
						break;
					}
				}
				state = 1;
				GameMain.refresh();
			} else {
				// With retries off, one press handles one segment and then returns to the content
				// screen with the updated counts.
				if (!retryAllowed) {
					state = 0;
					GameMain.refresh();
					return;
				}
			}
		}
	}

	/**
	 * Clears the screen to black, draws the optional team image centered at the top, then draws
	 * the screen for the current state.
	 */
	public final void paint(Graphics g, Image teamImg) {
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);// 一个黑色的背景
		if (teamImg != null)
			g.drawImage(teamImg, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		int bottomEdge;
		switch (state) {
		case 0: {
			int right = screenWidth;
			int bottom = screenHeight;
			String[] lines = textLines;
			int sent = sentCount;
			int total = maxSegments;
			int segmentCount = sent;
			String[] messageLines = lines;
			bottomEdge = bottom;
			int right2 = right;

			{
				Graphics g2d = g;

				SmsPurchase self = this;
				self.frame = self.frame + 1;
				// Clips off the bottom strip so scrolled text never covers the counter and
				// soft-key labels.
				g2d.setClip(0, 0, right2 ,bottomEdge -10 - (font.getHeight() + 3));
				for (int i = 0; i < messageLines.length; i++) {
					g2d.setColor(0);
					// Four black copies offset by one pixel, under a white one, give each line a
					// dark outline.
					g2d.drawString(messageLines[i], (right2 >> 1) - 1, self.scrollY + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
					g2d.drawString(messageLines[i], (right2 >> 1) + 1, self.scrollY + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
					g2d.drawString(messageLines[i], right2 >> 1, self.scrollY + font.getHeight() * i - 1, Graphics.TOP | Graphics.HCENTER);
					g2d.drawString(messageLines[i], right2 >> 1, self.scrollY + font.getHeight() * i + 1, Graphics.TOP | Graphics.HCENTER);
					g2d.setColor(0xffffff);
					g2d.drawString(messageLines[i], right2 >> 1, self.scrollY + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
				}
				// Loaded on first use and kept. If loading fails it stays null and is tried again
				// on the next paint.
				if (self.triangleIcon == null) {
					try {
						self.triangleIcon = Image.createImage("/triangle.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				g2d.setClip(0, 0, right2 , bottomEdge);
				// The arrow uses the same limit as update, so it shows only while more text
				// remains below. It is drawn on 6 of every 10 frames.
				if (self.scrollY > -(self.lineCount * font.getHeight() - (screenHeight >> 1))) {
					if (self.frame % 10 > 3)
						g2d.drawImage(self.triangleIcon, right2 -10, bottomEdge - 10 - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
				}
				g2d.drawLine(0, bottomEdge - 30, right2, bottomEdge - 30);
				// Until the free message has been sent, the counter shows the free step instead of
				// sent/total.
				if (hasFreeSms && !self.freeSent)
					g2d.drawString("免费 0/1", right2 >> 1, bottomEdge - 25, Graphics.TOP | Graphics.HCENTER);
				else
					g2d
					.drawString(
							"" + segmentCount + '/' + total, right2 >> 1, bottomEdge - 10 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x33CC00);
				g.setFont(font);
				//确定
				g.drawString("确定", 0, bottomEdge, Graphics.LEFT | Graphics.BOTTOM);
				//返回
				g.drawString("返回", right2, bottomEdge, Graphics.RIGHT | Graphics.BOTTOM);

				// Platform 2 draws the prompt and the optional extra text in red below the main
				// text, scrolling with it.
				if (platformType == 2) {
					drawLines(g, screenWidth, screenHeight, ResourceConfig.wrapText(promptText, screenWidth-20, font, '|'), scrollY+textLines.length * font.getHeight());
					if (extraText != null)
						drawLines(g, screenWidth, screenHeight, ResourceConfig.wrapText(fillCounts(extraText), screenWidth -20, font, '|'), scrollY+textLines.length * font.getHeight()+infoLines.length*font.getHeight());
				}

				return;
			}
		}
		case 1: {
			g.setColor(0xffcc66);
			g.drawString("购买成功", (screenWidth >> 1), (screenHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xff3300);
			if (successText != null) {
				g.drawString(fillCounts(successText), screenWidth >> 1,
						(screenHeight >> 1) + 15, Graphics.TOP | Graphics.HCENTER);
				if (itemIndex==4)
				g.drawString("数据已自动保存" , screenWidth >> 1,
						(screenHeight >> 1) + 15 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			else
				g.drawString("数据已自动保存" , screenWidth >> 1,
						(screenHeight >> 1) + 15, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x33CC00);
			// Item 5 shows no OK label on the success screen.
			if(this.itemIndex==5)
				;
			else
				g.drawString("确定", 0, this.screenHeight, Graphics.LEFT
						| Graphics.BOTTOM);
			g.drawString("返回", this.screenWidth, this.screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		case 2: {
			g.drawString("发送失败", (screenWidth >> 1), (screenHeight >> 1),
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x33CC00);
			g.drawString("重发", 0, this.screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("返回", this.screenWidth, this.screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		case 3: {
			// The frame count modulo 6 gives 0 to 5 trailing dots, so the label cycles as frames
			// are painted.
			int dotCount = this.frame + 1;
			this.frame = dotCount;
			dotCount %= 6;
			String dots = "";
			for (int i = 0; i < dotCount; i++) {
				dots = dots + ".";
			}

			g.setColor(0xffcc66);
			g.drawString("发送中" + dots, (screenWidth >> 1), (screenHeight >> 1),
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		}
	}

	// 打开短信连接并构造文本消息，连接关闭成功时返回true
	private static boolean sendSms(String phoneNumber, String message) {
		boolean res=true;
		MessageConnection connection = null;
		try {
			String destination = "sms://" + phoneNumber;
			connection = (MessageConnection) Connector.open(destination);
			TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(destination);
			textMessage.setPayloadText(message);
		} catch (Throwable e) {
			res = false;
		}
		// A null connection means the open failed, so the result is false even if the first catch
		// did not run.
		try {
			if (connection == null) {
				res = false;
			}else{
				connection.close();
			}
		} catch (Exception x) {
			res = false;
		}
		return res;
	}

	/**
	 * Draws lines in red, centered, one font height apart from scrollY, clipped above the soft-key
	 * row.
	 */
	private static void drawLines(Graphics g, int width, int height,
			String[] text, int scrollY) {
		g.setColor(0xff3300);
		g
		.setClip(0, 0, width,
				height - 10 - font.getHeight());
		for (int i = 0; i < text.length; i++)
			g.drawString(text[i], (width >> 1), scrollY + i
					* font.getHeight(), Graphics.TOP
					| Graphics.HCENTER);
	}

	// 去掉末尾字符，并对数字和大写字母做移位还原
	private static String shiftChars(String configText) {
		// Drops the last character, then shifts digits and uppercase letters. A digit above '2'
		// moves down 3 and the rest move up 7, so byte 53 becomes 50. Letters above 'C' move down
		// 3 and the rest move up 23. Other bytes are copied unchanged.
		String in = configText.substring(0, configText.length() - 1);
		byte[] src = in.getBytes();
		byte[] dst = new byte[src.length];
		int i = 0;
		byte c;
		while (i < src.length) {
			c = src[i];
			if (c >= 48 && c <= 57) {
				c += (c > 50 ? -3 : 7);
			} else if (c >= 65 && c <= 90) {
				c += (c > 67 ? -3 : 23);
			}
			dst[i] = c;
			i++;
		}
		return new String(dst);
	}

	/**
	 * True if the entry contains ';', which splits it into two parts.
	 */
	private static boolean hasSeparator(String entry) {
		int i = 0;
		while (i < entry.length()) {
			if (entry.charAt(i) == ';') {
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * True if the target contains 'X', the marker for a free first message.
	 */
	private static boolean containsMarker(String target) {
		int i = 0;
		while (i < target.length()) {
			if (target.charAt(i) == 'X') {
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Returns null if the resource cannot be opened. Otherwise it returns two strings whose
	 * meaning depends on platformType, and both stay null for platforms other than 0 and 24.
	 */
	private static String[] loadResourceLines(String resourceName) {
		String[] result={null,null};
		String resourcePath = "/" + resourceName + ".txt";

		// Opens the resource by absolute path through the String class, and reads it with the
		// platform's default encoding.
		Class<? extends String> cls ="".getClass();
		InputStream stream; 
		InputStreamReader reader =null;
		try{
			stream = cls.getResourceAsStream(resourcePath);
			reader = new InputStreamReader(stream);
		}catch (Exception e) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int ch;
		int idx=0;
		try{
			while ((ch = reader.read()) != -1) {
				buffer.append((char)ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String str=buffer.toString();
		
		// Platform 0 expects a '|' in the text. If it is missing, the index is -1 and substring
		// throws.
		if (platformType==0){
			idx=str.indexOf('|');
		}
		
		if(platformType==24)
		{
			// Platform 24 takes the whole file as the message text and the number from config, so
			// config must still be set.
			result[0]=str;
			result[1]=config.getSubLine(1);
		}else if (platformType==0)
		{
			result[0]=str.substring(0 , idx);
			result[1]=str.substring(idx+1);
		}
		buffer.delete(0, buffer.capacity());
		return result;
	}

	/**
	 * Reads the UTF-8 tip resource, always drops its first character, and splits it at the first
	 * line feed into two strings. The second is null when there is no line feed.
	 */
	private static String[] loadTipText() {
		String[] result={null,null};
		String resourcePath = "/yichaTip.txt";
		boolean twoLines=false;// 提示界面信息是否为两行
		Class<? extends String> cls ="".getClass();
		InputStream stream; 
		InputStreamReader reader =null;
		try{
			stream = cls.getResourceAsStream(resourcePath);
			reader = new InputStreamReader(stream,"UTF-8");
		}catch (Exception e) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int ch;
		try{
			while ((ch = reader.read()) != -1) {
				// 文本中出现换行符时，提示界面有两行提示文本。
				if(ch== 10){
					twoLines = true;
				}
				buffer.append((char)ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(twoLines){
			String str = buffer.toString();
			int idx = str.indexOf('\n');
			result[0]=str.substring(1,idx);
			result[1]=str.substring(idx+1).substring(0);
		}else{
			result[0]=buffer.toString().substring(1);
			result[1]=null;
		}
		buffer.delete(0, buffer.capacity());
		return result;
	}

	/**
	 * Reads eight lines of "label:value" and turns them into 22 entries used by the platform 10
	 * constructor.
	 */
	private static String[] loadDcnEntries() {
		String[] rawValues = new String[8];
		String resourcePath = "/dcn.bin";

		Class<? extends String> cls ="".getClass();
		InputStream stream; 
		InputStreamReader reader =null;
		try{
			stream = cls.getResourceAsStream(resourcePath);
			reader = new InputStreamReader(stream,"UTF-8");
		}catch (Exception e) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int ch;
		try{
			while ((ch = reader.read()) != -1) {
				buffer.append((char)ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String remainingDigits = buffer.toString();

		int parsedIndex;
		int fromIndex;
		int toIndex;
		String entries[] = new String[22];
		// Each value runs from just after the first ':' to one character before the line feed, and
		// the rest of the text moves on to the next line.
		for (int j = 0; j < 8; j++) {
			parsedIndex = remainingDigits.indexOf(10);
			fromIndex = remainingDigits.indexOf(':') + 1;
			toIndex = parsedIndex - 1;
			// An empty value becomes null, which the mapping below carries through to its entries.
			if ((toIndex - fromIndex) == 0) {
				rawValues[j] = null;
			} else {
				rawValues[j] = remainingDigits.substring(fromIndex,toIndex);
			}
			remainingDigits = remainingDigits.substring(parsedIndex + 1);
		}
		String entry;
		// Values 0, 3 and 6 are shifted and may hold two parts split at ';'. Each part is split at
		// '|' into a text and the three characters after the '|'.
		if (rawValues[0] != null) {
			if (hasSeparator(rawValues[0])) {
				entry = shiftChars(rawValues[0]);
				String entry1 = entry.substring(0, entry.indexOf(';'));
				String entry2 = entry.substring(entry.indexOf(';') + 1);
				entries[0] = entry1.substring(0, entry1.indexOf('|'));
				entries[1] = entry1.substring(entry1.indexOf('|') + 1,
						entry1.indexOf('|') + 4);
				entries[2] = entry2.substring(0, entry2.indexOf('|'));
				entries[3] = entry2.substring(entry2.indexOf('|') + 1,
						entry2.indexOf('|') + 4);
			} else {
				entry = shiftChars(rawValues[0]);
				entries[0] = entry.substring(0, entry.indexOf('|'));
				entries[1] = entry.substring(entry.indexOf('|') + 1,
						entry.indexOf('|') + 4);
				entries[2] = null;
				entries[3] = null;
			}
		} else {
			entries[0] = null;
			entries[1] = null;
			entries[2] = null;
			entries[3] = null;
		}
		// Values 1, 4 and 7 are shifted numbers, and a ';' splits off a second one.
		if (rawValues[1] != null) {
			if (hasSeparator(rawValues[1])) {
				entry = shiftChars(rawValues[1]);
				entries[4] = entry.substring(0, entry.indexOf(';'));
				entries[5] = entry.substring(entry.indexOf(';') + 1);
			} else {
				entries[4] = shiftChars(rawValues[1]);
				entries[5] = null;
			}
		} else {
			entries[4] = null;
			entries[5] = null;
		}
		if (rawValues[2] != null) {
			if (hasSeparator(rawValues[2])) {
				// Values 2 and 5 are plain text, not shifted. The last character before ';', or at
				// the end, is dropped.
				entries[6] = rawValues[2].substring(0, rawValues[2]
				                                          .indexOf(';')
				                                          - 1);
				entries[7] = rawValues[2].substring(rawValues[2].indexOf(';') + 1);
			} else {
				entries[6] = rawValues[2].substring(0, rawValues[2].length() - 1);
				entries[7] = null;
			}
		} else {
			entries[6] = null;
			entries[7] = null;
		}
		if (rawValues[3] != null) {
			if (hasSeparator(rawValues[3])) {
				entry = shiftChars(rawValues[3]);
				String entry1 = entry.substring(0, entry.indexOf(';'));
				String entry2 = entry.substring(entry.indexOf(';') + 1);
				entries[8] = entry1.substring(0, entry1.indexOf('|'));
				entries[9] = entry1.substring(entry1.indexOf('|') + 1,
						entry1.indexOf('|') + 4);
				entries[10] = entry2.substring(0, entry2.indexOf('|'));
				entries[11] = entry2.substring(entry2.indexOf('|') + 1,
						entry2.indexOf('|') + 4);
			} else {
				entry = shiftChars(rawValues[3]);
				entries[8] = entry.substring(0, entry.indexOf('|'));
				entries[9] = entry.substring(entry.indexOf('|') + 1,
						entry.indexOf('|') + 4);
				entries[10] = null;
				entries[11] = null;
			}
		} else {
			entries[8] = null;
			entries[9] = null;
			entries[10] = null;
			entries[11] = null;
		}
		if (rawValues[4] != null) {
			if (hasSeparator(rawValues[4])) {
				entry = shiftChars(rawValues[4]);
				entries[12] = entry.substring(0, entry.indexOf(';'));
				entries[13] = entry.substring(entry.indexOf(';') + 1);
			} else {
				entries[12] = shiftChars(rawValues[4]);
				entries[13] = null;
			}
		} else {
			entries[12] = null;
			entries[13] = null;
		}
		if (rawValues[5] != null) {
			if (hasSeparator(rawValues[5])) {
				entries[14] = rawValues[5].substring(0, rawValues[5]
				                                          .indexOf(';')
				                                          - 1);
				entries[15] = rawValues[5].substring(rawValues[5].indexOf(';') + 1);
			} else {
				entries[14] = rawValues[5].substring(0, rawValues[5].length() - 1);
				entries[15] = null;
			}
		} else {
			entries[14] = null;
			entries[15] = null;
		}
		if (rawValues[6] != null) {
			if (hasSeparator(rawValues[6])) {
				entry = shiftChars(rawValues[6]);
				String entry1 = entry.substring(0, entry.indexOf(';'));
				String entry2 = entry.substring(entry.indexOf(';') + 1);
				entries[16] = entry1.substring(0, entry1.indexOf('|'));
				entries[17] = entry1.substring(entry1.indexOf('|') + 1,
						entry1.indexOf('|') + 4);
				entries[18] = entry2.substring(0, entry2.indexOf('|'));
				entries[19] = entry2.substring(entry2.indexOf('|') + 1,
						entry2.indexOf('|') + 4);
			} else {
				entry = shiftChars(rawValues[6]);
				entries[16] = entry.substring(0, entry.indexOf('|'));
				entries[17] = entry.substring(entry.indexOf('|') + 1,
						entry.indexOf('|') + 4);
				entries[18] = null;
				entries[19] = null;
			}
		} else {
			entries[16] = null;
			entries[17] = null;
			entries[18] = null;
			entries[19] = null;
		}
		if (rawValues[7] != null) {
			if (hasSeparator(rawValues[7])) {
				entry = shiftChars(rawValues[7]);
				entries[20] = entry.substring(0, entry.indexOf(';'));
				entries[21] = entry.substring(entry.indexOf(';') + 1);
			} else {
				entries[20] = shiftChars(rawValues[7]);
				entries[21] = null;
			}
		} else {
			entries[20] = null;
			entries[21] = null;
		}
		buffer.delete(0, buffer.capacity());
		return entries;
	}

	/**
	 * Replaces only the first occurrence of the token and returns the text unchanged when the
	 * token is absent.
	 */
	private static String replaceToken(String text, String token,
			String replacement) {
		int start = text.indexOf(token);
		if (start != -1) {
			String prefix = text.substring(0, start);
			String suffix = text.substring(start + token.length());
			text = prefix + replacement + suffix;
		}
		return text;
	}

	/**
	 * Resets all key flags so a press is not handled a second time.
	 */
	private static void clearKeys() {
		downPressed = false;
		okPressed = false;
		upPressed = false;
		selectPressed = false;
	}
}
