// Stand-in for KJFrameForAndroid's org.kymjs.kjframe.utils.StringUtils.
package org.kymjs.kjframe.utils;

public class StringUtils {

    /** True for null, "" and text made only of spaces, tabs and line breaks. */
    public static boolean isEmpty(CharSequence input) {
        if (input == null || input.length() == 0) {
            return true;
        }
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }
}
