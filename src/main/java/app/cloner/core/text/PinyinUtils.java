/*
 * Converts text to pinyin with pinyin4j one character at a time, using one shared format set to
 * lowercase without tone marks.
 */
package app.cloner.core.text;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Each Chinese character becomes its pinyin; every other character stays as it is.
     */
    public static String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-16 chars, so each half of a surrogate pair is handled on its own; null text
        // throws.
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // Where a character has several readings only the first is kept; a null or empty
                // result, or a swallowed format exception, keeps the character itself.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
