// Stand-in for the outside library fr.ixsario.lib.project (Swing text components): written from its callers.
package fr.ixsario.lib.project.swing.text;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that only accepts the text of a number, or the beginning of one while it is typed:
 * digits, and as allowed a leading minus sign, a decimal point and a scientific exponent (like
 * <code>-1.5e-3</code>). Changes that would give any other text are refused. All are allowed by
 * default.
 */
public class DocumentNumber extends PlainDocument {

    private static final long serialVersionUID = 5306815786018719707L;

    private boolean allowFloatValues;
    private boolean allowNegativeValues;
    private boolean allowScientificValues;
    private Pattern pattern;
    private boolean checking;

    public DocumentNumber() {
        this(true, true, true);
    }

    /**
     * @param allowFloatValues Whether a decimal point is accepted
     * @param allowScientificValues Whether an exponent is accepted
     * @param allowNegativeValues Whether a minus sign is accepted
     */
    public DocumentNumber(boolean allowFloatValues, boolean allowScientificValues, boolean allowNegativeValues) {
        super();
        this.allowFloatValues = allowFloatValues;
        this.allowScientificValues = allowScientificValues;
        this.allowNegativeValues = allowNegativeValues;
        checking = true;
        updatePattern();
    }

    /**
     * @param checking Whether changes are checked (components of this package turn it off to show
     *            a text of their own, like an error message)
     */
    void setChecking(boolean checking) {
        this.checking = checking;
    }

    private void updatePattern() {
        StringBuilder regex = new StringBuilder("^\\s*");
        if (allowNegativeValues) {
            regex.append("-?");
        }
        regex.append("\\d*");
        if (allowFloatValues) {
            regex.append("(\\.\\d*)?");
        }
        if (allowScientificValues) {
            regex.append("([eE][-+]?\\d*)?");
        }
        regex.append("\\s*$");
        pattern = Pattern.compile(regex.toString());
    }

    /**
     * @param text A text
     * @return Whether this document accepts it as its whole text
     */
    public boolean isAcceptable(String text) {
        return (!checking) || (text == null) || pattern.matcher(text).matches();
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if ((str != null) && !str.isEmpty()) {
            String current = getText(0, getLength());
            String result = current.substring(0, offs) + str + current.substring(offs);
            if (isAcceptable(result)) {
                super.insertString(offs, str, a);
            }
        }
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        String current = getText(0, getLength());
        String result = current.substring(0, offs) + current.substring(Math.min(current.length(), offs + len));
        // a removal that leaves a non number text (e.g. "1e5" -> "e5") is refused, except emptying
        if (result.isEmpty() || isAcceptable(result)) {
            super.remove(offs, len);
        }
    }

    @Override
    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        String current = getText(0, getLength());
        String result = current.substring(0, offset) + (text == null ? "" : text)
                + current.substring(Math.min(current.length(), offset + length));
        if (isAcceptable(result)) {
            // checks are done on the whole replacement, not on its remove and insert steps
            super.remove(offset, length);
            if ((text != null) && !text.isEmpty()) {
                super.insertString(offset, text, attrs);
            }
        }
    }

    public boolean isAllowFloatValues() {
        return allowFloatValues;
    }

    public void setAllowFloatValues(boolean allowFloatValues) {
        this.allowFloatValues = allowFloatValues;
        updatePattern();
    }

    public boolean isAllowNegativeValues() {
        return allowNegativeValues;
    }

    public void setAllowNegativeValues(boolean allowNegativeValues) {
        this.allowNegativeValues = allowNegativeValues;
        updatePattern();
    }

    public boolean isAllowScientificValues() {
        return allowScientificValues;
    }

    public void setAllowScientificValues(boolean allowScientificValues) {
        this.allowScientificValues = allowScientificValues;
        updatePattern();
    }

}
