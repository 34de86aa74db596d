/*
 * Input filter that rejects an edit when the field's current text fails a regex built from a digit
 * limit and a decimal-places limit.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter{
    private Pattern pattern;

    public DecimalInputFilter(int numberLimit,int afterDecimalCount) {
        // With numberLimit 5 and afterDecimalCount 3, the quantifiers become {0,4} before the
        // point and {0,2} after it.
        this.pattern = Pattern.compile("-?[0-9]{0," + (numberLimit - 1) + "}+((\\.[0-9]{0," + (afterDecimalCount-1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The matcher tests dest, the text before this edit, and not source. Returning "" discards
        // the inserted text, while null keeps it.
        Matcher matcher = pattern.matcher(dest);
        if(!matcher.matches())
            return "";
        return null;
    }
}
