package com.norbevia.cclcfgapi;
public interface ICCLConfiguration  {
}
