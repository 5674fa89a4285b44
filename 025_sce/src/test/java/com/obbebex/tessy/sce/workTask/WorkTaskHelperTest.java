package com.obbebex.tessy.sce.workTask;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.ScenarioProject;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/** Which function the work task node takes when one is dropped on it. */
public class WorkTaskHelperTest {

    @Test
    public void aFunctionReturningAVoidPointerIsNoWorkTask() {
        // A function whose return type reads "void *"; every other call on either proxy answers
        // null or false.
        Function function = proxy(Function.class, "getReturnValue", proxy(ReturnValue.class, "getType", "void *"));
        // An empty scenario list, so no scenario of the project has a say in the result.
        ScenarioProject project = proxy(ScenarioProject.class, "getScenarioList", Collections.emptyList());
        assertEquals(WorkTaskCandidateState.RETURN, WorkTaskHelper.getWorkTaskCandidateState(function, project));
    }

    /** An object answering the one method, and false or null to any other. */
    private static <T> T proxy(Class<T> type, String method, Object result) {
        // Boolean methods answer false because a null for a primitive return type makes the proxy
        // throw; methods returning other primitives must not be called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (object, m, args) -> m.getName().equals(method) ? result : m.getReturnType() == boolean.class ? false : null));
    }
}
