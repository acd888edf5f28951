package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    private static int charCount = 0;
    private static byte pageIndex = 0;
    private static byte pageFlag = 0;
    private static String[][] pages;
    private static int scrollOffset = 0;
    private static boolean dirty = false;

    public static void reset(boolean erased) {
          pages = null;
          dirty = erased;
    }

    private static String[][] paginate(String[] paragraphs, int linesPerPage) {
        int totalLines = 0;
        int pageCount = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i].equals("下一页")) {
                if ((totalLines) != 0) {
                    totalLines = 0;
                    pageCount++;
                }
            } else {
                totalLines++;
                if ((totalLines % linesPerPage) == 0 || i == paragraphs.length - 1) {
                    totalLines = 0;
                    pageCount++;
                }
            }
        }
        if (pageCount == 0) {
            pageCount = 1;
        }

        Vector buffer = new Vector();
        String[][] result = new String[pageCount][];
        int currentPage = 0;
        int currentLine = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i].equals("下一页")) {
                if ((currentLine) != 0) {
                    result[currentPage] = new String[buffer.size()];
                    buffer.copyInto(result[currentPage]);
                    buffer.removeAllElements();
                    currentPage++;
                    currentLine = 0;
                }
            } else {
                currentLine++;
                buffer.addElement(paragraphs[i]);
                if ((currentLine % linesPerPage) == 0 || i == paragraphs.length - 1) {
                    result[currentPage] = new String[buffer.size()];
                    buffer.copyInto(result[currentPage]);
                    buffer.removeAllElements();
                    currentPage++;
                    currentLine = 0;
                }
            }
        }
        System.gc();
        return result;
    }

    public static void drawPage(Graphics graphics, String text, int firstChar, int areaY, int charsVisible, int areaHeight) {
		graphics.setClip(40, areaY, 160, areaHeight);
        scrollOffset--;
        int y = areaY + areaHeight + scrollOffset;
        int textX = 40;
		int color=0xffffff;
		String msg=text;
        if (pages == null) {
            Font font = ResourceLoader.baseFont;
            int maxWidth = 160;
            String[] tempLines;
            if (msg == null) {
                tempLines = new String[] { "" };
            } else {
                maxWidth = (maxWidth < font.charWidth('哈')) ? font.charWidth('哈') : maxWidth;
                int start = 0;
                int lineLen = 0;
                Vector buffer = new Vector();
                while (msg.length() > start) {
                    char c = msg.charAt(start);
                    int charW;
                    switch (c) {
                        case '\r':
                            msg = new StringBuffer(msg).deleteCharAt(start).toString();
                            break;
                        case '\f':
                            msg = new StringBuffer(msg).deleteCharAt(start).toString();
                            // The text before the break ends its line on the current page.
                            if (start > 0) {
                                buffer.addElement(msg.substring(0, start));
                                msg = msg.substring(start);
                                start = 0;
                                lineLen = 0;
                            }
                            buffer.addElement("下一页");
                            break;
                        case '\n':
                            buffer.addElement(msg.substring(0, start));
							
                            msg = new StringBuffer(msg.substring(start + 1)).toString();
                            start = 0;
                            lineLen = 0;
                            break;
                        case '\t':
                            StringBuffer tmpBuf = new StringBuffer(msg);
                            tmpBuf.deleteCharAt(start);
                            msg = tmpBuf.insert(start, "　　").toString();
                            break;
                        case '\b':
                            msg = new StringBuffer(msg).deleteCharAt(start).toString();
                            break;
                        case '\u0002':
                        case '\u0000':
                        case '\u0001':
                        case '\u0003':
                        case '\u0004':
                        case '\u0005':
                        case '\u0006':
                        case '\u0007':
                        case '\u000b':
                        case '\u000e':
                        case '\u000f':
                        case '\u0011':
                        case '\u0012':
                            // Dropped in place, as '\b' is; the next char then takes its position.
                            msg = new StringBuffer(msg).deleteCharAt(start).toString();
                            break;
                        default:
                            charW = font.charWidth(c);
                            if ((lineLen + charW) > maxWidth) {
                                buffer.addElement(msg.substring(0, start));
                                msg = msg.substring(start);
                                start = 0;
                                lineLen = 0;
                            } else {
                                lineLen += charW;
                                start++;
                            }
                            break;
                    }
                }
                buffer.addElement(msg);
                tempLines = new String[buffer.size()];
                buffer.copyInto(tempLines);
            }
            TextPager.pages = paginate(tempLines, (200 / ResourceLoader.fontHeight));
            TextPager.pageFlag = 0;
            TextPager.pageIndex = 0;
            charCount = 0;
            if (dirty && TextPager.pages != null) {
                TextPager.pageIndex = (byte) TextPager.pages[0].length;
            }
            dirty = false;
        }
        int charsDrawn = charCount;
        graphics.setFont(ResourceLoader.baseFont);
		int lineNo = 0;
		graphics.setColor(color);
        while (lineNo < pages[0].length) {
            if (lineNo < pageIndex) {
                graphics.drawString(pages[0][lineNo], textX, y + (ResourceLoader.fontHeight * lineNo), 20);
            }
            lineNo++;
        }
        if (pageIndex < pages[0].length) {
            if (charsDrawn > 0) {
                graphics.drawSubstring(pages[0][pageIndex], 0, charsDrawn, textX, y + (ResourceLoader.fontHeight * pageIndex), 20);
            }
            if ((charsDrawn) < pages[0][pageIndex].length()) {
                charCount += 1;
            } else {
                charCount = 0;
                pageIndex += 1;
            }
        }
        if ((areaY + areaHeight + scrollOffset + (ResourceLoader.fontHeight * pageIndex)) < areaY) {
            scrollOffset = 0;
        }
    }

    public static void clear() {
        reset(false);
        scrollOffset = 0;
    }
}
