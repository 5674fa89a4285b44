package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.controller.CallTraceFactory;

import java.util.Set;

/**
 * A specialized {@link CallTraceElementImpl} that represents a time step.
 *
 */
class TimeStepCallTraceElementImpl extends CallTraceElementImpl {

    private final int fTime;

    /**
     * A negative time marks the init step: its name becomes "INIT" with type INIT; otherwise the
     * name is the time plus the unit, for example 5 and "ms" give "5 ms".
     */
    TimeStepCallTraceElementImpl(final CallTraceFactory factory, final int time, final String unit) {
        super(factory, null,
                (time < 0 ? "INIT" : Integer.toString(time) + " " + unit),
                (time < 0 ? CallTraceElement.Type.INIT : CallTraceElement.Type.STEP));
        fTime = time;
    }

    /**
     * See {@link #fTime}.
     *
     * @return the time of this step
     */
    int getTime() {
        return fTime;
    }

    /**
     * Overrides the default to wrap the time unit and step in the String
     * representation.
     *
     * @see com.obbebex.tessy.sce.impl.CallTraceElementImpl#toString()
     */
    @Override
    public String toString() {
        return fName;
    }

    @Override
    public int hashCode() {
        // Hash uses only the time, so steps with equal time share a bucket; equals still compares
        // name, type and children.
        return fTime;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TimeStepCallTraceElementImpl)) {
            // Comparison with a different element type falls back to the base class equality.
            return super.equals(object);
        }

        boolean result;
        final TimeStepCallTraceElementImpl that = (TimeStepCallTraceElementImpl) object;

        // name must be equal
        result = fName.equals(that.fName);

        // type must be equal
        if (result) {
            // The name is compared a second time here, so only the type and children checks add
            // anything.
            result = fName.equals(that.fName);
            if (result) {
                result = fType.equals(that.fType);
                if (result) {
                    // children must also be equal
                    result = fChildren.equals(that.fChildren);
                }
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Overrides the {@code default} to always return false, because this may not
     * be filtered currently.
     */
    @Override
    protected boolean isFiltered(final Set<Integer> filter) {
        // This class can NOT be filtered at the moment!
        return false;
    }

}
