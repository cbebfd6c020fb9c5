/*
 * Validates and splits text in two input syntaxes: a bracketed list of items joined by "!" and
 * separated by ";", and a comma-separated list of A@B items. resolveInput picks the syntax,
 * isMatches and regexMatch do the pattern work, and every outcome is an array, which is empty when
 * neither syntax applies.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/***
 * 正则校验工具类
 */
public class RegexUtils {
    /**
     * The whole input must start with "[" and end with "]", with at least one character between
     * them.
     */
    public static final String INPUT_REGEX = "^\\[[\\s\\S]+\\]$";
    //校验格式 A@B
    public static final String NEW_INPUT_REGEX = "[A-Za-z0-9]+@[A-Za-z0-9\\\\._$]+";
    public static final String FORMAT_REGEX = "[\u4e00-\\u9fa5\\w\\-.]+![\u4e00-\\u9fa5\\w\\-.]+";
    public static final String SPLIT_FLAG = "!";
    public static final String NEW_SPLIT_FLAG = "@";
    public static final String SPLIT_FLAG_END = ";";
    public static final String NEW_SPLIT_FLAG_END = ",";

    /***
     * 正则校验
     * @param input
     * @return
     */
    public static boolean isMatches(String input) {
        return isMatches(INPUT_REGEX, input);
    }

    /****
     * 正则校验
     * @param regex
     * @param input
     * @return
     */
    public static boolean isMatches(String regex, String input) {
        // Pattern.matches requires the entire input to match, not just part of it.
        return Pattern.matches(regex, input);
    }


    private static final String[] _EMPTY_STR_ARRAY = new String[0];

    /***
     * 解析输入，返回拆分后的数组
     * @param input
     * @return
     */
    public static String[] resolveInput(String input) {
        if (StringUtils.isNotEmpty(input)) {
            // For "[a!b;c!d]", the brackets are stripped and the rest is split on ";", giving
            // "a!b" and "c!d".
            if (input.indexOf('!') > -1 && isMatches(input)) {
                return input.substring(1, input.length() - 1).split(";");
            } else if (!regexMatch(input, NEW_INPUT_REGEX).isEmpty()) {
                return input.split(NEW_SPLIT_FLAG_END);
            }
        }
        // Null, empty or unmatched input returns the one shared empty array.
        return _EMPTY_STR_ARRAY;
    }

    /***
     * 正则匹配字符串
     * @param source
     * @param pattern
     * @return
     */
    public static List<String> regexMatch(String source, String pattern) {
        List<String> result = new ArrayList<String>();
        // The pattern is compiled on every call, and each match is trimmed.
        Matcher matcher = Pattern.compile(pattern).matcher(source);
        while (matcher.find()) {
            result.add(matcher.group().trim());
        }
        return result;
    }

    public static boolean isOnlyNumber(String input) {
        // The star lets the empty string pass as well as strings of digits only.
        return Pattern.matches("^[0-9]*$", input);
    }
}
