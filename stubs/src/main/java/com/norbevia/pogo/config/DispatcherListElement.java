package com.norbevia.pogo.config;
public class DispatcherListElement  {
}
