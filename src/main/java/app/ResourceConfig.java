/*
 * Reads one binary resource into text fields, four layout flags and several numbers, then splits a
 * '|'-delimited block into per-line offset tables. The constructor reads every field in one pass,
 * in a fixed order, so each read depends on the bytes consumed before it. An IOException stops
 * reading silently and leaves the remaining fields at their defaults. getLine uses the offset
 * tables built at the end of the constructor. getFirstLine and getFirstSubLine return lines stored
 * during construction, while getBodyLine and getSubLine rewrap text through wrapText on each call,
 * using a small proportional font and a 1000-pixel width.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 资源配置解析器
 * 二进制格式：
 *
 * 每个字符串字段为 长度(2byte，高位在前) + 数据，数据中每两个byte组成一个字符。
 *
 * 依次为：页眉、标题、四个布局标志(各1byte: 左/右/上/下)、页数、
 * 一个读取后不使用的数值、标题文本、子标题文本、正文文本、列数、行距、页脚文本、
 * 行数(1byte)、以'|'分隔的全文。
 */
public final class ResourceConfig {

    // 内容文本
    private String fullText;

    // 正文行偏移表
    private short[] lineStarts;
    /**
     * Inclusive end index of each '|'-separated segment; getLine adds one to turn it into an
     * exclusive substring bound.
     */
    private short[] lineEnds;
    /**
     * Read as a signed byte; the offset arrays get lineTotal + 1 slots, so there is one more
     * segment than this count.
     */
    private byte lineTotal;

    /**
     * Leaves every field at its default, so string getters return null and numeric getters return
     * 0.
     */
    public ResourceConfig() {
    }

    // 标题文本
    private String titleText;

    // 子标题文本
    private String subtitleText;

    // === 主布局标志 ===
    private boolean hasLeft;
    /**
     * Each flag is true only when its byte in the file is exactly 1; 0 or any other value reads as
     * false.
     */
    private boolean hasRight;
    private boolean hasTop;
    private boolean hasBottom;


    // 页脚文本
    private String footerText;
    private String header;

    /**
     * Stays 0 when the page-count string in the file is empty.
     */
    private int pageCount;

    /**
     * Parsed from the field that follows the body text; stays 0 when that field is empty.
     */
    private int columnCount;

    /**
     * Parsed from the field after the column count; 0 when empty.
     */
    private int lineSpacing;

    /**
     * First wrapped line of the title text; null when the title is empty.
     */
    private String firstLine;

    private String firstSubLine;
    private String caption;


    /**
     * The stream comes from the Class of the String argument, not from this class, so a name
     * without a leading '/' resolves relative to that class; a leading '/' makes the path
     * absolute.
     */
    public ResourceConfig(String configPath) {

        try {

            InputStream inputStream = configPath.getClass().getResourceAsStream(configPath);
            DataInputStream file = new DataInputStream(inputStream);

            // 页眉字符串
            int header_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();
            byte[] header_data = new byte[header_len];
            file.readFully(header_data);


            StringBuffer header_string = new StringBuffer();
            for (int byteIndex = 0; byteIndex < header_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((header_data[byteIndex] - 7) << 8) + ((header_data[byteIndex + 1] + 9) & 0xFF);
                header_string.append((char) unicode);
            }
            header = new String(header_string);

            // 标题字符串
            int caption_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();
            byte[] caption_data = new byte[caption_len];
            file.readFully(caption_data);

            StringBuffer caption_string = new StringBuffer();
            for (int byteIndex = 0; byteIndex < caption_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((caption_data[byteIndex] - 7) << 8) + ((caption_data[byteIndex + 1] + 9) & 0xFF);
                caption_string.append((char) unicode);
            }
            caption = new String(caption_string);

            if (bodyText != null) {
                getBodyLine(0).compareTo("1");
            }
            //横着
            hasLeft = file.readUnsignedByte() == 1;
            hasRight = file.readUnsignedByte() == 1;
            //竖着
            hasTop = file.readUnsignedByte() == 1;
            hasBottom = file.readUnsignedByte() == 1;


            // The page count is stored as converted text and parsed as decimal. A non-numeric
            // value throws NumberFormatException, which the IOException handler below does not
            // catch.
            int pageCountStr_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] pageCountStr_data = new byte[pageCountStr_len];
            file.readFully(pageCountStr_data);

            StringBuffer pageCountStr_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < pageCountStr_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((pageCountStr_data[byteIndex] - 7) << 8) + ((pageCountStr_data[byteIndex + 1] + 9) & 0xFF);
                pageCountStr_string.append((char) unicode);
            }
            String pageCountStr = new String(pageCountStr_string);
            if (!pageCountStr.equals("")) {
                pageCount = Integer.parseInt(pageCountStr);
            }


            // This field must still be read in full so that the title and every later field start
            // at the right byte; the parsed number is not kept.
            int offsetX_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] offsetX_data = new byte[offsetX_len];
            file.readFully(offsetX_data);

            StringBuffer offsetX_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < offsetX_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((offsetX_data[byteIndex] - 7) << 8) + ((offsetX_data[byteIndex + 1] + 9) & 0xFF);
                offsetX_string.append((char) unicode);
            }
            String offsetX_str = new String(offsetX_string);
            if (!offsetX_str.equals("")) {
                int titlex = Integer.parseInt(offsetX_str);
            }


            int titleText_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] titleText_data = new byte[titleText_len];
            file.readFully(titleText_data);

            StringBuffer titleText_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < titleText_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((titleText_data[byteIndex] - 7) << 8) + ((titleText_data[byteIndex + 1] + 9) & 0xFF);
                titleText_string.append((char) unicode);
            }
            titleText = new String(titleText_string);

            // With a 1000-pixel limit, splits come mainly from '\n' characters. For example, title
            // "A\nB" wraps to ["A", "B"], and firstLine becomes "A".
            if (!titleText.equals("") && (titleText != null)) {
                String[] ss = wrapText(titleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
                firstLine = ss[0];
            }


            int subTitleText_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] subTitleText_data = new byte[subTitleText_len];
            file.readFully(subTitleText_data);

            StringBuffer subTitleText_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < subTitleText_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((subTitleText_data[byteIndex] - 7) << 8) + ((subTitleText_data[byteIndex + 1] + 9) & 0xFF);
                subTitleText_string.append((char) unicode);
            }

            subtitleText = new String(subTitleText_string);

            // Same treatment as the title. A subtitle that begins with '\n' wraps to a first
            // element of "", so firstSubLine is "".
            if (!subtitleText.equals("") && (subtitleText != null)) {
                String[] ss = wrapText(subtitleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
                firstSubLine = ss[0];
            }


            int bodyText_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] bodyText_data = new byte[bodyText_len];
            file.readFully(bodyText_data);

            StringBuffer bodyText_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < bodyText_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((bodyText_data[byteIndex] - 7) << 8) + ((bodyText_data[byteIndex + 1] + 9) & 0xFF);
                bodyText_string.append((char) unicode);
            }

            // Stored unwrapped; getBodyLine wraps it again on every call.
            bodyText = new String(bodyText_string);

            int text_adjustMode_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();
            byte[] text_adjustMode_data = new byte[text_adjustMode_len];
            file.readFully(text_adjustMode_data);

            StringBuffer text_adjustMode_string = new StringBuffer();
            for (int byteIndex = 0; byteIndex < text_adjustMode_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((text_adjustMode_data[byteIndex] - 7) << 8) + ((text_adjustMode_data[byteIndex + 1] + 9) & 0xFF);
                text_adjustMode_string.append((char) unicode);
            }
            String modeText = new String(text_adjustMode_string);
            if (!modeText.equals("")) {
                // Decimal text, parsed in the same way as the page count.
                columnCount = Integer.parseInt(modeText);
            }

            int re_space_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();
            byte[] re_space_data = new byte[re_space_len];
            file.readFully(re_space_data);

            StringBuffer re_space_string = new StringBuffer();
            for (int byteIndex = 0; byteIndex < re_space_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((re_space_data[byteIndex] - 7) << 8) + ((re_space_data[byteIndex + 1] + 9) & 0xFF);
                re_space_string.append((char) unicode);
            }

            String re_space_Str = new String(re_space_string);
            if (!re_space_Str.equals("")) {
                // A non-numeric value throws NumberFormatException here as well.
                lineSpacing = Integer.parseInt(re_space_Str);
            }

            // 页脚字符串
            int footerText_len = (file.readUnsignedByte() << 8) + file.readUnsignedByte();

            byte[] footerText_data = new byte[footerText_len];
            file.readFully(footerText_data);

            StringBuffer footerText_string = new StringBuffer();

            for (int byteIndex = 0; byteIndex < footerText_len; byteIndex += 2) {
                // 组合两个bytes为一个char
                int unicode = ((footerText_data[byteIndex] - 7) << 8) + ((footerText_data[byteIndex + 1] + 9) & 0xFF);
                footerText_string.append((char) unicode);
            }

            footerText = new String(footerText_string);


            // Must be at least the number of '|' characters in the full text, because each one
            // advances lineIndex into arrays of size lineTotal + 1.
            lineTotal = file.readByte();

            // The length of the full text comes after the one-byte count, so the count has to be
            // read first to keep the stream aligned.
            int fullTextLen = (file.readUnsignedByte() << 8) + file.readUnsignedByte();
            lineStarts = new short[lineTotal + 1];
            lineEnds = new short[lineTotal + 1];
            byte[] fullTextData = new byte[fullTextLen];
            file.readFully(fullTextData);

            StringBuffer fullTextBuilder = new StringBuffer();
            for (int byteIndex = 0; byteIndex < fullTextLen; byteIndex += 2) {
                // 组合两个bytes为一个char
                int codePoint = ((fullTextData[byteIndex] - 7) << 8) + ((fullTextData[byteIndex + 1] + 9) & 0xFF);
                fullTextBuilder.append((char) codePoint);
            }
            fullText = new String(fullTextBuilder);

            byte lineIndex = 0;
            short lastEnd = -1;


            // Scans fullTextLen >> 1 chars, since each char took two bytes. For "ab|c", the '|' at
            // index 2 records segment 0 as 0..1, and lastEnd becomes 2. Adjacent separators as in
            // "a||b" record start 2 and end 1, which getLine returns as "".
            for (short charIdx = 0; charIdx < (fullTextLen >> 1); charIdx++) {
                if (fullTextBuilder.charAt(charIdx) == '|') {
                    lineStarts[lineIndex] = (short) (lastEnd + 1);
                    lineEnds[lineIndex] = (short) (charIdx - 1);
                    lineIndex++;
                    lastEnd = charIdx;
                }
            }

            // Records the segment after the last '|': for "ab|c" that is 3..3. With no '|' at all,
            // segment 0 covers the whole text. Empty text gives 0..-1, which yields "".
            lineStarts[lineIndex] = (short) (lastEnd + 1);
            lineEnds[lineIndex] = (short) ((fullTextLen >> 1) - 1);
            // Reached only when every read succeeds; an exception skips the close.
            file.close();
        } catch (IOException ignored) {
        }
    }


    public final int getLineSpacing() {
        return lineSpacing;
    }

    public final boolean isHasTop() {
        return hasTop;
    }

    /**
     * Rewraps the title and returns its second wrapped line. The title therefore needs at least
     * one line break, or the index 1 access throws ArrayIndexOutOfBoundsException.
     */
    public final String getSubLine(int lineIndex) {
        String[] teshu = wrapText(titleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return teshu[1];
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final boolean isHasLeft() {
        return hasLeft;
    }

    public final boolean isHasRight() {
        return hasRight;
    }

    public final int getColumnCount() {
        return columnCount;
    }

    public final String getCaption() {
        return caption;
    }

    public final String getHeader() {
        return header;
    }

    /**
     * Valid indices run from 0 to lineTotal. For "ab|c", getLine(1) returns substring(3, 4) = "c".
     */
    public final String getLine(int lineIndex) {
        return fullText.substring(lineStarts[lineIndex], lineEnds[lineIndex] + 1);
    }

    /**
     * Wraps the body text again on every call, so lineIndex must be below the number of wrapped
     * lines.
     */
    public final String getBodyLine(int lineIndex) {
        String[] fen = wrapText(bodyText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return fen[lineIndex];
    }

    public final String getFooterText() {
        return footerText;
    }

    public final String getFirstLine() {
        return firstLine;
    }

    public final String getFirstSubLine() {
        return firstSubLine;
    }

    // 正文文本
    private String bodyText;

    /**
     * 根据最大宽度自动换行
     *
     * @param text     要换行的文本
     * @param maxWidth 最大宽度(像素)
     * @param font     字体对象
     * @param split    分隔符
     * @return 换行后的字符串数组
     */
    public static String[] wrapText(String text, int maxWidth, Font font, char split) {
        // Null text leaves textLen at 0, so the loop is skipped and an empty array is returned.
        Vector lines = new Vector();
        int pos = 0;
        int textLen = 0;
        //考虑到text有可能为null的情况
        if (text != null) {
            textLen = text.length();
        }

        while (pos < textLen) {
            // A separator at the start of a line adds an empty line. "\n\nA" gives ["", "", "A"],
            // and "A\n\nB" gives ["A", "", "B"]. A trailing separator adds nothing: "A\n" gives
            // ["A"].
            if (text.charAt(pos) == split) {
                // 处理连续的换行符
                lines.addElement("");
                pos++;
                continue;
            }

            // Starting at one char means every line holds at least one char, even when that char
            // alone is wider than maxWidth.
            int lineLen = 1;
            boolean lineComplete = false;

            while (pos + lineLen < textLen) {
                if (text.charAt(pos + lineLen) == split) {
                    lines.addElement(text.substring(pos, pos + lineLen));
                    pos = pos + lineLen + 1;
                    lineComplete = true;
                    break;
                }

                // Measures the lineLen + 1 chars from pos onward. When they exceed maxWidth, the
                // line ends before the char at pos + lineLen, and that char starts the next line
                // with no separator skipped.
                if (font.charsWidth(text.toCharArray(), pos, lineLen + 1) > maxWidth) {
                    lines.addElement(text.substring(pos, pos + lineLen));
                    pos = pos + lineLen;
                    lineComplete = true;
                    break;
                }
                lineLen++;
            }

            // Reached when the text ends before any separator or width break, so the remainder
            // becomes the last line and wrapping stops.
            if (!lineComplete) {
                lines.addElement(text.substring(pos));
                break;
            }
        }

        // Copies the Vector into a typed array in the same order as the lines were added.
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

}
