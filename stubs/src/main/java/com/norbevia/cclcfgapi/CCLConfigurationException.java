package com.norbevia.cclcfgapi;
public class CCLConfigurationException extends Exception {
}
