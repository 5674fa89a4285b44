package com.obbebex.ite.campaign.api;

/**
 * A test campaign a test run may belong to.
 */
public interface Campaign
{
}
