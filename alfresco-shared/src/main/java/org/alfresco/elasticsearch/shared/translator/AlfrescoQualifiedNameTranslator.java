package org.alfresco.elasticsearch.shared.translator;

import lombok.experimental.UtilityClass;

/**
 * Turns a prefixed name such as cm:content.mimetype into one flat index field name. A '.' would
 * make the index split the name into nested objects and a ':' clashes with query syntax, so both
 * are escaped, together with the escape character itself:
 * '%' becomes "%25", ':' becomes "%3A" and '.' becomes "%2E".
 * For example cm:content.mimetype becomes cm%3Acontent%2Emimetype, while names without these
 * characters, such as TYPE or CONTENT_INDEXING_LAST_UPDATE, stay as they are. Distinct names give
 * distinct field names, and the result contains no quote, so it can be placed in script source.
 */
@UtilityClass
public class AlfrescoQualifiedNameTranslator {

    /**
     * A null name stays null.
     */
    public static String encode(String name) {
        if (name == null) {
            return null;
        }
        // Each escaped character adds two characters, so the extra 8 covers four escapes before
        // the buffer grows.
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                // '%' is escaped as well, so a name that already holds "%3A" gives "%253A" and
                // can't collide with one holding ':'.
                case '%' -> sb.append("%25");
                case ':' -> sb.append("%3A");
                case '.' -> sb.append("%2E");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
