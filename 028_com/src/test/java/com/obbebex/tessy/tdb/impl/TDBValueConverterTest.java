package com.obbebex.tessy.tdb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode.TDEASTNodeType;

import org.junit.Test;

import test.util.IFObjectStub;

/**
 * A value checked against its type: out of the type's range it is held at the limit (the
 * checkvalue tests show every type), what is no number is refused; real values get their
 * precision from the native routine.
 */
public class TDBValueConverterTest {

    /**
     * Stub with only a type and the decimal format; its other members keep the stub's defaults.
     */
    private static IFObjectStub object(IFType type) {
        return new IFObjectStub() {
            @Override
            public IFType getType() {
                return type;
            }

            @Override
            public IFDataFormat getDataFormat() {
                return IFDataFormat.DECIMAL;
            }
        };
    }

    @Test
    public void valueThatIsNoNumberIsRefused() {
        try {
            // Text that is no number must throw rather than be held at a limit.
            new TDBFactoryImpl.TDBValueConverter().checkValue(TDEASTNodeType.INT_VALUE, object(IFType.UINT8), -1, -1, "12a");
            fail("accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to convert `12a`"));
        }
        // 300 is above the UINT8 limit of 255, so it is held at 255 rather than refused.
        assertEquals("255", new TDBFactoryImpl.TDBValueConverter().checkValue(TDEASTNodeType.INT_VALUE, object(IFType.UINT8), -1, -1, "300"));
    }

    @Test
    public void realValueTakesItsPrecision() throws Exception {
        // the precision routine belongs to the factory, which needs the platform's services
        TessyTestProject.module("values");
        TDBFactoryImpl.TDBValueConverter converter = new TDBFactoryImpl.TDBValueConverter();
        // With -1, -1 the FLOAT64 value 0.1 comes back unchanged.
        assertEquals("0.1", converter.checkValue(TDEASTNodeType.FLOAT_VALUE, object(IFType.FLOAT64), -1, -1, "0.1"));
        // With 3 passed twice, 3.14159 comes back cut to 3.14.
        assertEquals("3.14", converter.checkValue(TDEASTNodeType.FLOAT_VALUE, object(IFType.FLOAT32), 3, 3, "3.14159"));
    }
}
