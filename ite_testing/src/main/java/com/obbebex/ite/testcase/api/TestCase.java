package com.obbebex.ite.testcase.api;

public interface TestCase
{
}
