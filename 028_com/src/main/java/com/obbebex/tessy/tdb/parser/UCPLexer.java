package com.obbebex.tessy.tdb.parser;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.tdb.api.TDBProvider;

/**
 * Turns user code of one test object or module between its representations (intern, display,
 * source). No grammar of a user code notation beyond plain C survives, so the representations
 * coincide: the code is handed back with its line ends made uniform, and there is no lexer state
 * to save.
 */
public class UCPLexer {

    public UCPLexer(TessyObject<?> tessy_object) {
        // the code of tessy_object needs no state here
    }

    /**
     * Ids, position, section and representation do not change the result.
     */
    public String parse(int function_id, int position, TDBProvider.Section section, TDBProvider.Representation representation,
            String code) {
        if (code == null) {
            return null;
        }
        // Only CRLF becomes LF; a lone CR is kept, e.g. "a\r\nb\rc" gives "a\nb\rc".
        return code.replace("\r\n", "\n");
    }

    public void save() {
        // nothing is kept between parses
    }
}
