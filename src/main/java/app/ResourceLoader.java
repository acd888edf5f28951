/*
 * Holds shared static state for a 320x240 screen: key flags, key bit masks, preloaded fonts with
 * their metrics, and an image cache keyed by name. pressKey and releaseKey set and clear single
 * flags, and clearKeys resets all of them together. loadImage fills the cache from "/name.png" and
 * writes the loaded image's size into imageWidth and imageHeight. drawSoftKeys reads those two
 * fields right after each loadImage call to size its drawImage calls, so the order of evaluation
 * matters there.
 */
package app;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    // 构造函数
    private ResourceLoader() {
    }

    // 默认的长宽
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    public static boolean rightKey = false;
    public static boolean leftKey = false;
    public static boolean upKey = false;
    public static boolean downKey = false;
    public static boolean okPressed = false;
    public static boolean cancelPressed = false;
    public static boolean fireKey = false;
    /**
     * Indexed by keyCode - KEY_NUM0, so KEY_NUM7 maps to slot 7.
     */
    public static boolean[] digitKeys = new boolean[10]; // For number keys 0-9
    // 获取字体
    public static final Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        baseFont.charWidth('宽');
    }

    /**
     * Uses baseFont, which must already be set; static initializers run in textual order, so it is
     * declared above.
     */
    public static final short fontHeight = (short) baseFont.getHeight();

    /**
     * Width of one CJK character in baseFont.
     */
    public static final short fontCharWidth = (short) baseFont.charWidth('宽');


    /**
     * 绘制图像区域
     */
    public static void drawFrame(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // An anchor of 0 is treated by MIDP as TOP | LEFT, so (x, y) is the top-left corner of the
        // drawn region.
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, 0);
    }

    //绘制软键
    public static void drawSoftKeys(Graphics g, int left, int right) {

        // Resets the translation to the origin and sets a full-screen clip so the keys land in the
        // screen corners. These branches return without restoring the caller's translation or
        // clip.
        if (left == 6 && right == 6) {
            //同时显示确定和返回软键
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 320, 240);
            // Java evaluates arguments left to right, so loadImage("back") runs first and 320 -
            // imageWidth uses the width of the back image.
            GameMain.drawImage(g, loadImage("back"), 320 - imageWidth, 240 - imageHeight, imageWidth, imageHeight, 0, 0);
            GameMain.drawImage(g, loadImage("sure"), 0, 240 - imageHeight, imageWidth, imageHeight, 0, 0);
            return;
        } else if (left == 10 && right == 10) {
            //只显示确定软键
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 320, 240);
            GameMain.drawImage(g, loadImage("sure"), 0, 240 - imageHeight, imageWidth, imageHeight, 0, 0);
            return;
        } else if (left == 5 && right == 5) {
            //绘制两个选择框
            int y = 40 + ((240 + loadImage("menukuang").getHeight()) >> 1);
            int x = (320 - loadImage("menukuang").getWidth() >> 1) - 20;
            int preferWidth = 10;    // 偏好宽度  
            // The shifts applied here and below, (+10, -(h + 10)), then (+20, 0), then (-30, h +
            // 10), add up to zero, which restores the caller's translation.
            g.translate(preferWidth, -loadImage("kuang").getHeight() - 10);
            GameMain.drawImage(g, loadImage("kuang"), x, y, loadImage("kuang").getWidth(), imageHeight, 0, 0);
            // imageHeight now holds the height of the "truefalse" image, so the image is read as
            // nine equal strips. This call draws strip 0, and the second box draws the strip at
            // imageHeight / 9.
            GameMain.drawImage(g, loadImage("truefalse"), x + 5, y + (loadImage("truefalse").getHeight() / 9 >> 1), loadImage("truefalse").getWidth(), imageHeight / 9, 0, 0);
            g.translate(20, 0);
            GameMain.drawImage(g, loadImage("kuang"), x - imageWidth + loadImage("menukuang").getWidth(), y, loadImage("kuang").getWidth(), imageHeight, 0, 0);
            GameMain.drawImage(g, loadImage("truefalse"), x - imageWidth + loadImage("menukuang").getWidth(), y + (loadImage("truefalse").getHeight() / 9 >> 1), loadImage("truefalse").getWidth(), imageHeight / 9, 0, imageHeight / 9);
            g.translate(-preferWidth - 20, loadImage("kuang").getHeight() + 10);
            return;
        }
        // Code 4 hides that side; any other value draws "sure" at the bottom left or "back" at the
        // bottom right.
        if (left != 4) GameMain.drawImage(g, loadImage("sure"), 0, 240 - imageHeight, imageWidth, imageHeight, 0, 0);//ok
        if (right != 4) GameMain.drawImage(g, loadImage("back"), 320 - imageWidth, 240 - imageHeight, imageWidth, imageHeight, 0, 0);//取消
    }


    /**
     * 处理按键事件
     */

    public static void pressKey(int keyCode) {
        // Sets one flag for each recognized code; any other code leaves every flag unchanged.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                digitKeys[keyCode - Canvas.KEY_NUM0] = true;
                break;
            case -1:
                rightKey = true;
                break;
            case -2:
                leftKey = true;
                break;
            case -3:
                upKey = true;
                break;
            case -4:
                downKey = true;
                break;
            case -5:
                fireKey = true;
                break;
            case -6:
                okPressed = true;
                break;
            case -7:
                cancelPressed = true;
                break;
        }
    }

    /**
     * Resets every flag that pressKey can set, including all ten digit slots.
     */
    public static void clearKeys() {
        okPressed = false;
        cancelPressed = false;
        rightKey = false;
        leftKey = false;
        upKey = false;
        downKey = false;
        fireKey = false;

        for (int i = 0; i < digitKeys.length; i++) {
            digitKeys[i] = false;
        }
    }


    /**
     * 处理释放按键事件
     */
    public static void releaseKey(int keyCode) {
        // Clears exactly the flag that pressKey sets for the same code.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                digitKeys[keyCode - Canvas.KEY_NUM0] = false;
                break;
            case -1:
                rightKey = false;
                break;
            case -2:
                leftKey = false;
                break;
            case -3:
                upKey = false;
                break;
            case -4:
                downKey = false;
                break;
            case -5:
                fireKey = false;
                break;
            case -6:
                okPressed = false;
                break;
            case -7:
                cancelPressed = false;
                break;
        }
    }


    // 获取按键对应的掩码
    public static int keyMask(int keyCode) {
        // Each key gets a distinct bit, so masks can be ORed together. The digits take bits 8 to
        // 17 (KEY_NUM3 gives 0x100 << 3 = 0x800), star and pound take bits 18 and 19, codes -6 and
        // -7 take bits 20 and 21, and codes -1 to -5 take bits 0 to 4. Unknown codes give 0.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return 0x00000100 << (keyCode - Canvas.KEY_NUM0);
            case Canvas.KEY_STAR:
                return 0x00040000;
            case Canvas.KEY_POUND:
                return 0x00080000;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 0x00100000;
            case -7:
                return 0x00200000;
        }
        return 0;
    }

    /**
     * 打印异常信息
     */
    public static void printError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Only imageWidth has an initializer, but both fields are static and start at 0; each
     * loadImage call overwrites them.
     */
    public static int imageHeight, imageWidth = 0;

    // 获取图片
    public static Image loadImage(String imageName) {
        // On a cache miss, the image is read and stored. Hashtable.put throws NullPointerException
        // for a null value, so a failed read ends in the catch, which prints the image name.
        Image img = (Image) imageCache.get(imageName);
        if (img == null) {
            try {
                imageCache.put(imageName, readImageFile(imageName));
            } catch (Exception exception) {
                System.out.println(imageName);
            }
            img = (Image) imageCache.get(imageName);
        }
        // The size recorded here always belongs to the most recently requested image, whether it
        // came from the cache or was just loaded.
        imageHeight = imageWidth = 0;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        return img;
    }


    private static Image readImageFile(String imageName) {
        Image img = null;
        try {
            // Looks up "/" + name + ".png" from the resource root; any exception is swallowed and
            // null is returned.
            img = Image.createImage("/" + imageName + ".png");
        } catch (Exception e) {
        }
        return img;
    }

    // 清理图片缓存
    public static void clearImageCache() {
        try {
            // Empties the cache and then asks the VM to collect garbage, so images can be freed
            // once nothing else refers to them.
            while (!imageCache.isEmpty()) {
                imageCache.clear();
            }
            System.gc();
        } catch (Exception e) {
            // 忽略异常
        }
    }

    // 缓存已加载的图像
    private static Hashtable imageCache = new Hashtable();
}
