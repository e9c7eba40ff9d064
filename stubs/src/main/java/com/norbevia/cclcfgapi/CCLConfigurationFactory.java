package com.norbevia.cclcfgapi;
public class CCLConfigurationFactory  {
}
