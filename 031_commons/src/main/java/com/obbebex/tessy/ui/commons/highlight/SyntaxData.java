package com.obbebex.tessy.ui.commons.highlight;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What the highlighter treats as keywords and comments of a language.
 */
public class SyntaxData {

    private static final String[] C_KEYWORDS = { "auto", "break", "case", "char", "const", "continue", "default",
            "do", "double", "else", "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long",
            "register", "restrict", "return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef",
            "union", "unsigned", "void", "volatile", "while", "_Bool", "_Complex", "_Imaginary" };

    private Set<String> keywords = new HashSet<String>();
    private String comment = "//";
    private String multiLineCommentStart = "/*";
    private String multiLineCommentEnd = "*/";

    /** The keywords of C with its line and block comments. */
    public static SyntaxData getSimple_C_SyntaxData() {
        SyntaxData data = new SyntaxData();
        data.setKeywords(new HashSet<String>(Arrays.asList(C_KEYWORDS)));
        return data;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public String getComment() {
        return comment;
    }

    public String getMultiLineCommentStart() {
        return multiLineCommentStart;
    }

    public String getMultiLineCommentEnd() {
        return multiLineCommentEnd;
    }
}
