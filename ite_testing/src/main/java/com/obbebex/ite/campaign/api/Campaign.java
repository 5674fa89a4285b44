package com.obbebex.ite.campaign.api;

public interface Campaign
{
}
