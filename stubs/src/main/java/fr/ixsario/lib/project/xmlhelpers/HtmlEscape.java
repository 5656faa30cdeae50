// Stand-in for the outside library fr.ixsario.lib.project (XML helpers): written from its callers.
package fr.ixsario.lib.project.xmlhelpers;

/**
 * Escapes text for HTML.
 */
public class HtmlEscape {

    private HtmlEscape() {
    }

    /**
     * @param text The text
     * @param keepLineBreaks Whether line ends become <code>&lt;br&gt;</code>
     * @param keepSpaces Whether runs of spaces are kept (as non-breaking spaces) and tabs become 4
     *            spaces
     * @return The escaped text (<code>null</code> gives an empty text)
     */
    public static String escape(String text, boolean keepLineBreaks, boolean keepSpaces) {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            boolean lastSpace = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                boolean space = false;
                switch (c) {
                    case '<':
                        builder.append("&lt;");
                        break;
                    case '>':
                        builder.append("&gt;");
                        break;
                    case '&':
                        builder.append("&amp;");
                        break;
                    case '"':
                        builder.append("&quot;");
                        break;
                    case '\'':
                        builder.append("&#39;");
                        break;
                    case '\r':
                        if (keepLineBreaks) {
                            if ((i + 1 >= text.length()) || (text.charAt(i + 1) != '\n')) {
                                builder.append("<br>");
                            }
                        } else {
                            builder.append(c);
                        }
                        break;
                    case '\n':
                        builder.append(keepLineBreaks ? "<br>" : "\n");
                        break;
                    case '\t':
                        builder.append(keepSpaces ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "\t");
                        break;
                    case ' ':
                        builder.append(keepSpaces && lastSpace ? "&nbsp;" : " ");
                        space = true;
                        break;
                    default:
                        builder.append(c);
                        break;
                }
                lastSpace = space;
            }
        }
        return builder.toString();
    }

}
